/*
 * Runs the plugin without take_off. Most methods reply with an error that names the call and its
 * argument. get_unread_messages instead replies null and reports that error to Dart through
 * onUpdateUnreadMessagesCount with success false and a count of 0. can_handle_push_event simply
 * answers false.
 */
package com.brarerix.brarerix_plugin;

import static com.brarerix.brarerix_plugin.DartSide.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessengerBeforeTakeOffTest {

    @Test
    public void callsBeforeTakeOffFailButUnreadStatusCarriesTheError() {
        DartSide dart = new DartSide();
        assertEquals("error: updateLocale(fr) called before takeOff", dart.call("update_locale", "locale", "fr"));
        assertEquals("error: getOpenConversations() called before takeOff", dart.call("get_open_conversations"));

        assertNull(dart.call("get_unread_messages"));
        assertEquals(map("success", false, "unreadMessagesCount", 0, "error", "getUnreadMessages() called before takeOff"),
                dart.last("onUpdateUnreadMessagesCount"));
        assertEquals(false, dart.call("can_handle_push_event", "message", map("data", map("pushAppId", "x"))));
    }
}

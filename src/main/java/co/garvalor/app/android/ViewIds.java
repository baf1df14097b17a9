/*
 * Copies the SDK's layout view ids from the generated R.id class into named constants. They cover
 * the title, message and icon, the carousel container, and an image, a text and a click view for
 * each of the frames numbered 1 to 3.
 */
package co.garvalor.app.android;

/**
 * The view ids of the SDK's notification layouts.
 */
public final class ViewIds {
    public static final int title = R.id.title;
    public static final int message = R.id.message;
    public static final int icon = R.id.icon;
    public static final int carouselContainer = R.id.carousel_container;
    public static final int frameImage1 = R.id.frame_image_1;
    public static final int frameImage2 = R.id.frame_image_2;
    public static final int frameImage3 = R.id.frame_image_3;
    public static final int frameText1 = R.id.frame_text_1;
    public static final int frameText2 = R.id.frame_text_2;
    public static final int frameText3 = R.id.frame_text_3;
    public static final int frameClick1 = R.id.frame_click_1;
    public static final int frameClick2 = R.id.frame_click_2;
    public static final int frameClick3 = R.id.frame_click_3;

    /**
     * The private constructor keeps the class from being instantiated from outside.
     */
    private ViewIds() {
    }
}

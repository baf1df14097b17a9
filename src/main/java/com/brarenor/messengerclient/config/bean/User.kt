/*
 * Plain mutable holder of profile fields; updateUser stores it in the init config and logout sets
 * it back to null.
 */
package com.brarenor.messengerclient.config.bean

/**
 * The signed-in user. A user with an id makes the session authenticated.
 */
class User {
    var id: String? = null
    var firstName: String? = null
    var lastName: String? = null
    var phoneNumber: String? = null
    var email: String? = null
    var profileImageUrl: String? = null
    var hash: String? = null
}

/*
 * Plain holder pairing a success flag with a type string.
 */
package com.selsarex.ttfly.data.event

class VerifiedEvent {
    var success = false
    var type = ""
}

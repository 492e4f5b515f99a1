/*
 * Plain holder pairing a success flag with type, item and smoothScroller.
 */
package com.selsarex.ttfly.data.event

class SuccessEvent {
    var success = false
    var type = ""
    var item = 0
    var smoothScroller = false
}

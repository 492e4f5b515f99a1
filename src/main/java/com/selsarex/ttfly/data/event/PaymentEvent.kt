/*
 * Payment result holder whose status stays -1 until it is set.
 */
package com.selsarex.ttfly.data.event

class PaymentEvent {
    var success: Boolean = false
    var status: Int = -1
}

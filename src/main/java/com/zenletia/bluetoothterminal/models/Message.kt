/*
 * Models one terminal message with its text, timestamp, colour, origin and type codes, and
 * line-ending flags, and extends RushObject. The short constructor feeds the full one, which first
 * runs the no-argument constructor to reset every field.
 */
package com.zenletia.bluetoothterminal.models

import android.graphics.Color

import co.uk.rushorm.core.RushObject

/**
 * Represents a single message with text content, timestamp and other properties.
 */
class Message : RushObject {

    var text: String? = null
    var time: Long? = null
    var color: Int? = null
    var origin: Int? = null
    var type: Int? = null
    var cr: Boolean = false
    var lf: Boolean = false

    constructor() {
        text = null
        time = null
        color = null
        origin = null
        type = null
        cr = false
        lf = false
    }

    constructor(text: String?, time: Long?, color: Int?, origin: Int, type: Int, cr: Boolean = false, lf: Boolean = false) : this() {
        this.text = text
        this.time = time
        this.color = color
        this.origin = origin
        this.type = type
        this.cr = cr
        this.lf = lf
    }

    /**
     * Stamps the current epoch time in milliseconds, white colour and TYPE_NORMAL.
     */
    constructor(text: String?, origin: Int, cr: Boolean, lf: Boolean) : this(text, System.currentTimeMillis(), Color.WHITE, origin, TYPE_NORMAL, cr, lf)

    override fun toString(): String {
        return "Message(text=$text, time=$time, color=$color, origin=$origin, type=$type, cr=$cr, lf=$lf)"
    }

    /**
     * TYPE_NORMAL and ORIGIN_ARDUINO share the value 1, so a type code and an origin code cannot
     * be told apart by value.
     */
    companion object {
        const val TYPE_NORMAL = 1
        const val ORIGIN_ARDUINO = 1
        const val ORIGIN_USER = 2
        const val ORIGIN_BLUETOOTH_STATUS = 3
    }
}

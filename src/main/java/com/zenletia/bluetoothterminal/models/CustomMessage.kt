/*
 * Defines a stored message preset that pairs a display name, an icon and colour picked from fixed
 * lists, a text payload, a format code and two line-ending flags. Both constructors start from the
 * same defaults: the first icon and colour in the companion lists, and ASCII format. The named
 * constructor then overrides the name, the icon and the line-feed flag. The companion lists are
 * built once, when the class loads, so each instance can read their first entries while its
 * properties initialise.
 */
package com.zenletia.bluetoothterminal.models

import android.graphics.Color

import co.uk.rushorm.core.RushObject

import com.zenletia.bluetoothterminal.R

import java.util.LinkedList

/**
 * Extends RushObject and keeps an explicit no-argument constructor alongside the named one; every
 * property is a var with a default.
 */
class CustomMessage : RushObject {

    /**
     * Holds a drawable resource id. The default is the head of ICONS, which is icon55 rather than
     * icon01, since the list is not in numeric order.
     */
    var icon: Int? = ICONS[0]
    var color: Int? = COLORS[0]
    var name: String? = ""
    var message: String? = ""
    /**
     * FORMAT_ASCII is the only format constant declared in this class.
     */
    var format: Int? = FORMAT_ASCII
    /**
     * cr and lf are non-null Booleans, so they stay false unless a constructor or caller sets
     * them.
     */
    var cr: Boolean = false
    var lf: Boolean = false

    /**
     * Reassigns the values the property initialisers already gave, so a changed default must be
     * edited in both places to stay consistent.
     */
    constructor() {
        icon = ICONS[0]
        color = COLORS[0]
        name = ""
        message = ""
        format = FORMAT_ASCII
        cr = false
        lf = false
    }

    /**
     * Runs this() first, so every field starts at the shared defaults, then sets name and icon and
     * turns lf on. Example: CustomMessage("Ping") has icon ICONS[0], an empty message and lf =
     * true, while CustomMessage() has lf = false.
     */
    constructor(name: String, icon: Int = ICONS[0]) : this() {
        this.icon = icon
        this.color = COLORS[0]
        this.name = name
        this.message = ""
        this.format = FORMAT_ASCII
        this.cr = false
        this.lf = true
    }

    /**
     * Lists every field in declaration order, with icon and colour shown as raw integers.
     */
    override fun toString(): String {
        return "CustomMessage(icon=$icon, color=$color, name=$name, message=$message, format=$format, cr=$cr, lf=$lf)"
    }

    companion object {
        /**
         * Copies the list into a mutable LinkedList, so entries can be added or removed at
         * runtime. Index 0 is the default icon, and positional lookups walk the list.
         */
        val ICONS = LinkedList(listOf(
            R.drawable.icon55,
            R.drawable.icon39,
            R.drawable.icon40,
            R.drawable.icon41,
            R.drawable.icon42,
            R.drawable.icon43,
            R.drawable.icon44,
            R.drawable.icon32,
            R.drawable.icon33,
            R.drawable.icon34,
            R.drawable.icon114,
            R.drawable.icon103,
            R.drawable.icon104,
            R.drawable.icon105,
            R.drawable.icon107,
            R.drawable.icon109,
            R.drawable.icon98,
            R.drawable.icon76,
            R.drawable.icon01,
            R.drawable.icon02,
            R.drawable.icon03,
            R.drawable.icon04,
            R.drawable.icon05,
            R.drawable.icon06,
            R.drawable.icon07,
            R.drawable.icon08,
            R.drawable.icon09,
            R.drawable.icon10,
            R.drawable.icon11,
            R.drawable.icon12,
            R.drawable.icon13,
            R.drawable.icon14,
            R.drawable.icon15,
            R.drawable.icon16,
            R.drawable.icon17,
            R.drawable.icon18,
            R.drawable.icon19,
            R.drawable.icon20,
            R.drawable.icon21,
            R.drawable.icon22,
            R.drawable.icon23,
            R.drawable.icon24,
            R.drawable.icon25,
            R.drawable.icon26,
            R.drawable.icon27,
            R.drawable.icon28,
            R.drawable.icon29,
            R.drawable.icon30,
            R.drawable.icon31,
            R.drawable.icon35,
            R.drawable.icon36,
            R.drawable.icon37,
            R.drawable.icon38,
            R.drawable.icon45,
            R.drawable.icon46,
            R.drawable.icon47,
            R.drawable.icon48,
            R.drawable.icon49,
            R.drawable.icon50,
            R.drawable.icon51,
            R.drawable.icon52,
            R.drawable.icon53,
            R.drawable.icon54,
            R.drawable.icon56,
            R.drawable.icon57,
            R.drawable.icon58,
            R.drawable.icon59,
            R.drawable.icon60,
            R.drawable.icon61,
            R.drawable.icon62,
            R.drawable.icon63,
            R.drawable.icon64,
            R.drawable.icon65,
            R.drawable.icon66,
            R.drawable.icon67,
            R.drawable.icon68,
            R.drawable.icon69,
            R.drawable.icon70,
            R.drawable.icon71,
            R.drawable.icon72,
            R.drawable.icon73,
            R.drawable.icon74,
            R.drawable.icon75,
            R.drawable.icon77,
            R.drawable.icon78,
            R.drawable.icon79,
            R.drawable.icon80,
            R.drawable.icon81,
            R.drawable.icon82,
            R.drawable.icon83,
            R.drawable.icon84,
            R.drawable.icon85,
            R.drawable.icon86,
            R.drawable.icon87,
            R.drawable.icon88,
            R.drawable.icon89,
            R.drawable.icon90,
            R.drawable.icon91,
            R.drawable.icon92,
            R.drawable.icon93,
            R.drawable.icon94,
            R.drawable.icon95,
            R.drawable.icon96,
            R.drawable.icon97,
            R.drawable.icon99,
            R.drawable.icon100,
            R.drawable.icon101,
            R.drawable.icon102,
            R.drawable.icon106,
            R.drawable.icon108,
            R.drawable.icon110,
            R.drawable.icon111,
            R.drawable.icon112,
            R.drawable.icon113,
            R.drawable.icon115,
            R.drawable.icon116,
            R.drawable.icon117,
            R.drawable.icon118,
            R.drawable.icon119,
            R.drawable.icon120
        ))
        /**
         * Parses each hex string into a packed ARGB int when the companion initialises; an invalid
         * string would throw IllegalArgumentException during class loading. Index 0 is the default
         * colour.
         */
        val COLORS = LinkedList(listOf(
            Color.parseColor("#16a085"),
            Color.parseColor("#27ae60"),
            Color.parseColor("#2980b9"),
            Color.parseColor("#8e44ad"),
            Color.parseColor("#2c3e50"),
            Color.parseColor("#1abc9c"),
            Color.parseColor("#f1c40f"),
            Color.parseColor("#e67e22"),
            Color.parseColor("#d35400"),
            Color.parseColor("#e74c3c")
        ))

        const val FORMAT_ASCII = 1
    }
}

/*
 * Edits a CustomMessage in a non-cancelable dialog: its name, message text, CR and LF switches, a
 * colour from CustomMessage.COLORS and an icon from CustomMessage.ICONS. The dialog is created in
 * init, but its views exist only after show(), which looks them up, fills them from customMessage
 * and wires the two five-column pickers. Save validates the fields, writes the values back into
 * the same customMessage object, calls its save(), notifies listener and dismisses. Cancel
 * discards the edits.
 */
package com.zenletia.bluetoothterminal.ui.dialog

import android.content.Context
import android.widget.Button
import android.widget.EditText

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zenletia.bluetoothterminal.R
import com.zenletia.bluetoothterminal.models.CustomMessage
import com.zenletia.bluetoothterminal.ui.adapters.BaseRecyclerViewAdapter
import com.zenletia.bluetoothterminal.ui.adapters.ColorAdapter
import com.zenletia.bluetoothterminal.ui.adapters.IconAdapter

class CustomButtonDialog(
    var context: Context,
    private var customMessage: CustomMessage
) {

    interface Listener {
        fun onUpdate()
    }

    private var sEndCR: SwitchCompat? = null
    private var sEndLF: SwitchCompat? = null
    private var etName: EditText? = null
    private var etMessage: EditText? = null
    var rvIcons: RecyclerView? = null
    private var rvColors: RecyclerView? = null
    private var dialog: AlertDialog

    var colorsAdapter: ColorAdapter? = ColorAdapter()
    var iconAdapter: IconAdapter? = IconAdapter()

    var listener: Listener? = null

    init {
        dialog = AlertDialog.Builder(context)
            .setCancelable(false)
            .setView(R.layout.dialog_custom_button)
            .setPositiveButton(R.string.save, null)
            .setNegativeButton(R.string.cancel, { _, _ ->
            })
            .create()
    }

    public fun show() {
        // The views from the layout can be found only after show(), so every lookup below must
        // follow it.
        dialog.show()

        etName = dialog.findViewById(R.id.etName)
        etMessage = dialog.findViewById(R.id.etMessage)
        sEndCR = dialog.findViewById(R.id.sEndCR)
        sEndLF = dialog.findViewById(R.id.sEndLF)
        rvColors = dialog.findViewById(R.id.rvColors)
        rvIcons = dialog.findViewById(R.id.rvIcons)

        etName?.append(customMessage.name)
        etMessage?.append(customMessage.message)
        sEndCR?.isChecked = customMessage.cr
        sEndLF?.isChecked = customMessage.lf

        rvColors?.layoutManager = GridLayoutManager(context, 5)
        rvIcons?.layoutManager = GridLayoutManager(context, 5)
        rvColors?.adapter = colorsAdapter
        rvIcons?.adapter = iconAdapter

        // color and icon must be non-null here, or show() throws NullPointerException before the
        // pickers and the Save handler are wired.
        colorsAdapter?.colorSelected = customMessage.color!!
        iconAdapter?.iconSelected = customMessage.icon!!

        colorsAdapter?.setNormalObjects(CustomMessage.COLORS)
        iconAdapter?.setNormalObjects(CustomMessage.ICONS)

        // The icon grid's background shows the chosen colour, so the icons are previewed on it;
        // the colour listener keeps it in sync.
        rvIcons?.setBackgroundColor(customMessage.color!!)

        // Scrolls only when the saved icon is in ICONS. For an icon that is not listed, indexOf
        // returns -1 and the grid stays at the top.
        if (CustomMessage.ICONS.indexOf(customMessage.icon) != -1) {
            rvIcons?.scrollToPosition(CustomMessage.ICONS.indexOf(customMessage.icon))
        }

        colorsAdapter?.listener = object : BaseRecyclerViewAdapter.RecyclerListener<Int> {
            override fun onObjectSelectListener(position: Int, item: Int) {
                rvIcons?.setBackgroundColor(item)
                colorsAdapter?.colorSelected = item
            }
        }

        iconAdapter?.listener = object : BaseRecyclerViewAdapter.RecyclerListener<Int> {
            override fun onObjectSelectListener(position: Int, item: Int) {
                iconAdapter?.iconSelected = item
                iconAdapter?.notifyItemChanged(position)
            }

        }

        // button1 is the positive Save button. Replacing its listener after show() bypasses
        // AlertDialog's auto-dismiss, so a failed check keeps the dialog open with the error
        // shown.
        dialog.findViewById<Button>(android.R.id.button1)?.setOnClickListener {
            // Old errors are cleared first, and the message is checked before the name, so each
            // click marks only the first empty field.
            etMessage!!.error = null
            etName!!.error = null
            if (etMessage?.text.toString().isEmpty()) {
                etMessage?.error = context.getString(R.string.message_can_not_be_empty)
                return@setOnClickListener
            }
            if (etName?.text.toString().isEmpty()) {
                etName?.error = context.getString(R.string.name_can_not_be_empty)
                return@setOnClickListener
            }

            customMessage.cr = sEndCR?.isChecked!!
            customMessage.lf = sEndLF?.isChecked!!
            customMessage.name = etName?.text.toString()
            customMessage.message = etMessage?.text.toString()
            // The adapters hold the picked values, set when the dialog opens and on each
            // selection, so pickers left untouched save the original colour and icon.
            customMessage.color = colorsAdapter?.colorSelected
            customMessage.icon = iconAdapter?.iconSelected

            customMessage.save()

            listener?.onUpdate()

            dialog.dismiss()
        }
    }
}

/*
 * Finds a list screen's recycler, empty-state views and pull-to-refresh layout inside rootView,
 * then switches visibility between the list, the empty view and the progress bar. Subclasses set
 * rootView, call initializeRecycler, assign adapter and override onRefresh. showProgress(false)
 * ends a load by choosing visibility from the adapter's item count.
 */
package com.zenletia.bluetoothterminal.ui.fragments

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.zenletia.bluetoothterminal.R
import com.zenletia.bluetoothterminal.ui.adapters.BaseRecyclerViewAdapter

open class BaseRecyclerFragment<ADAPTER : Any> : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {

    protected var recyclerView: RecyclerView? = null
    protected var emptyView: View? = null
    protected var tvEmpty: TextView? = null
    protected var pbEmpty: ProgressBar? = null
    protected var ivEmpty: ImageView? = null
    protected var swipeRefreshLayout: SwipeRefreshLayout? = null
    protected var adapter: ADAPTER? = null

    /**
     * Needs rootView set first. A columns value of 3 gives a three-column grid, while 1, 0 or
     * negative values give a vertical list whose items lay out from the bottom.
     */
    protected fun initializeRecycler(columns: Int) {
        recyclerView = rootView.findViewById(android.R.id.list)
        emptyView = rootView.findViewById(R.id.emptyView)
        tvEmpty = rootView.findViewById(R.id.tvEmpty)
        ivEmpty = rootView.findViewById(R.id.ivEmpty)
        pbEmpty = rootView.findViewById(R.id.pbEmpty)
        swipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout)
        swipeRefreshLayout?.setOnRefreshListener(this)
        if (columns > 1) {
            recyclerView?.layoutManager = GridLayoutManager(context, columns)
        } else {
            recyclerView?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, true)
        }
    }

    /**
     * Does nothing here; subclasses override it to reload on a pull.
     */
    override fun onRefresh() {}

    protected fun showProgress(show: Boolean) {
        val visibility = emptyView?.visibility
        if (show) {
            pbEmpty?.visibility = View.VISIBLE
            emptyView?.visibility = View.GONE
        } else {
            pbEmpty?.visibility = View.GONE
            // The !! throws if emptyView was not found; refreshEmptyView then sets the final
            // state.
            emptyView?.visibility = visibility!!
        }
        if (!show) refreshEmptyView()
    }

    protected fun refreshEmptyView() {
        // adapter must be a non-null BaseRecyclerViewAdapter or this cast throws.
        if (((adapter as BaseRecyclerViewAdapter<*, *>).itemCount) == 0) {
            recyclerView?.visibility = View.GONE
            emptyView?.visibility = View.VISIBLE
        } else {
            recyclerView?.visibility = View.VISIBLE
            emptyView?.visibility = View.GONE
        }
        // Runs on both branches, so the spinner stops after every update.
        swipeRefreshLayout?.isRefreshing = false
    }
}

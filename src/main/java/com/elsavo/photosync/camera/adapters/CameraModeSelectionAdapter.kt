/*
 * Shows a list of camera mode names in a RecyclerView, one inflated camera_mode_label row per
 * entry in modes. The adapter keeps no selection state of its own: when a row is bound, it reads
 * activity.selectedMode and marks the label as selected if the row's position matches it.
 */
package com.elsavo.photosync.camera.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.elsavo.photosync.R
import com.elsavo.photosync.camera.activities.CameraActivity

class CameraModeSelectionAdapter internal constructor(val activity: CameraActivity, val modes: List<String>) : RecyclerView.Adapter<CameraModeSelectionAdapter.CameraModeViewHolder>() {

    class CameraModeViewHolder internal constructor(v: View) : RecyclerView.ViewHolder(v) {
        lateinit var modeLabel: AppCompatTextView

        init {
            modeLabel = v.findViewById<View>(R.id.textLabel) as AppCompatTextView
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CameraModeViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.camera_mode_label, parent, false)
        return CameraModeViewHolder(v)
    }

    /**
     * Text and selected state are set only for positions 0 and 1. In each case the label is
     * selected exactly when the position equals activity.selectedMode. For example, with
     * selectedMode 1, the second label is selected and the first is cleared.
     */
    override fun onBindViewHolder(holder: CameraModeViewHolder, position: Int) {
        when(position) {
            0-> {
                holder.modeLabel.text = modes[position]
                if (position == activity.selectedMode) {
                    holder.modeLabel.isSelected = true
                } else {
                    holder.modeLabel.isSelected = false
                }
            }
            1->{
                holder.modeLabel.text = modes[position]
                if (position == activity.selectedMode) {
                    holder.modeLabel.isSelected = true
                } else {
                    holder.modeLabel.isSelected = false
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return modes.size
    }
}

/*
 * Merges an ordered list of tagged Sections into one RecyclerView list. Each section takes a
 * header row followed by its items, or by a single empty row when it has none. Position lookups
 * walk the sections in sectionTags order, adding up each sectionSize. A view type is the section
 * index times three plus the row kind, which onCreateViewHolder decodes to choose the layout and
 * that section's holder factory.
 */
package com.lanritec.mobileclient.lib.s.sections

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.floor

class SectionedAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Sections by tag. sectionTags holds the display order, and each tag's index there is also its
     * view-type base.
     */
    private val sections = mutableMapOf<String, Section>()
    private val sectionTags = mutableListOf<String>()

    private fun createItemViewHolder(parent: ViewGroup, section: Section): RecyclerView.ViewHolder {
        val item = LayoutInflater.from(parent.context).inflate(section.itemLayout, parent, false)
        return section.createItemViewHolder(item)
    }

    private fun createEmptyViewHolder(parent: ViewGroup, section: Section): RecyclerView.ViewHolder {
        val empty = LayoutInflater.from(parent.context).inflate(section.emptyLayout, parent, false)
        return section.createEmptyViewHolder(empty)
    }

    private fun createHeaderViewHolder(parent: ViewGroup, section: Section): RecyclerView.ViewHolder {
        val empty = LayoutInflater.from(parent.context).inflate(section.headerLayout, parent, false)
        return section.createHeaderViewHolder(empty)
    }

    override fun getItemCount(): Int {
        // Total rows: sections with 2 items and 0 items give 3 + 2 = 5.
        return if (sectionTags.isEmpty()) 0 else
            sectionTags.map { sections[it] ?: error("Section does not exists") }
                    .map { it.sectionSize }
                    .reduce { acc, count -> acc + count }
    }

    override fun getItemViewType(position: Int): Int {
        var start = 0
        sectionTags.map { it to sections[it] }.forEach { (tag, section) ->
            section ?: error("Section does not exists")
            // end is exclusive, so the section covers positions start through end - 1.
            val end = start + section.sectionSize
            if (start <= position && end > position) {
                // Every section owns three view types: header (+0), empty (+1) and item (+2)
                val sectionPosition = sectionTags.indexOf(tag) * 3
                return when (position) {
                    // Example: a first section with 2 items spans positions 0 to 2, so position 3
                    // is the second section's header, type 1 * 3 + 0 = 3.
                    start -> sectionPosition + 0
                    else -> if (section.isEmpty) sectionPosition + 1 else sectionPosition + 2
                }

            }
            start = end
        }
        error("Invalid position, probably section does not exists")
    }

    fun getSectionPosition(sectionTag: String, position: Int, addHeader: Boolean = true): Int {
        // Adds the sizes of the sections before the tag, the row position, and one for the header.
        // Position 2 after a 3-row section gives 3 + 2 + 1 = 6. An unknown tag makes indexOf
        // return -1, and subList then throws.
        return sectionTags.subList(0, sectionTags.indexOf(sectionTag))
                .map { sections[it]?.sectionSize ?: 0 }
                .sum() + position + if (addHeader) 1 else 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // A position past the last section binds nothing.
        var start = 0
        sectionTags.map { sections[it] }
                .forEach { section ->
                    section ?: error("Section does not exists")
                    val end = start + section.sectionSize
                    if (start <= position && end > position) {
                        when (position) {
                            // The empty row gets no binding, and item positions are shifted past
                            // the header so the first item is 0.
                            start -> section.bindHeader(holder)
                            else -> if (!section.isEmpty) section.bindItem(holder, position - start - 1)
                        }
                        return
                    }
                    start = end
                }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Reverses getItemViewType: type 5 means section 1, kind 5 - 3 = 2, an item row.
        val sectionType = floor(viewType / 3.0).toInt()
        val sectionTag = sectionTags[sectionType]
        val section = sections[sectionTag] ?: error("Section with viewType=$viewType does not exist")
        return when (viewType - sectionType * 3) {
            0 -> createHeaderViewHolder(parent, section)
            1 -> createEmptyViewHolder(parent, section)
            2 -> createItemViewHolder(parent, section)
            else -> throw IllegalArgumentException("Section with viewType=$viewType does not exist")
        }
    }

    /**
     * A tag already present is ignored and keeps its section. An index at or past the end appends
     * the tag.
     */
    fun addSection(tag: String, section: Section, index: Int = sectionTags.size) {
        if (sectionTags.contains(tag))
            return
        sections[tag] = section
        sectionTags.add(if (index >= sectionTags.size) sectionTags.size else index, tag)
    }

    fun notifySectionChanged(sectionTag: String, position: Int) {
        sections[sectionTag]?.also {
            // While the section is empty there is no item row to update, so the whole list is
            // refreshed. Otherwise only the row at getSectionPosition, header included, is
            // redrawn.
            if (it.isEmpty) notifyDataSetChanged() else notifyItemChanged(getSectionPosition(sectionTag, position))
        }
    }

}

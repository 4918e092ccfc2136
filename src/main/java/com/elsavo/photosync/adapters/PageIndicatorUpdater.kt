package com.elsavo.photosync.adapters

/**
 * Updates the page indicator for features
 */

internal class PageIndicatorUpdater
/**
 * Constructor for the updater
 *
 * @param upgradeToPremium : If the user may upgrade to premium or not
 */
(
        /** To know if the page indicator shows a page for the premium part or not */
        private val upgradeToPremium: Boolean, private val adapter: FeatureLevelAdapter

) {
 // When upgrading to premium is possible, page 2 is selected and the list scrolled there. Without
 // a parent RecyclerView only the indicator moves.
 fun update() {
        if (upgradeToPremium) {
            adapter.pageIndicator.selectPage(2)
            adapter.parentRecyclerView?.scrollToPosition(2)
        } else {
            adapter.pageIndicator.selectPage(0)
        }
    }



}

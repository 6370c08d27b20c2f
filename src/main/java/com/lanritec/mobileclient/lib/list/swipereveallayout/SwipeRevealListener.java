package com.lanritec.mobileclient.lib.list.swipereveallayout;

public interface SwipeRevealListener {

    void onSlide(SwipeRevealLayout layout, float slideOffset);

    void onOpened(SwipeRevealLayout view);

    void onDragStateChanged(SwipeRevealLayout view, int state);

    /**
     * That is invoked when view is freezed, swipe is not possible (e.g. in case that user already opened one sliding view in his list)
     * @param freezed true if the view is freezed, false otherwise
     */
    void onLockChanged(boolean freezed);

}

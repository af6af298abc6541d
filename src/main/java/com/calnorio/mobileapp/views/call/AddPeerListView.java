package com.calnorio.mobileapp.views.call;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list of the add-peer modal. It opens its scroll offset to the modal, which allows
 * swipe-to-dismiss only while the list is scrolled to the top.
 */
public class AddPeerListView extends ListView {

    public AddPeerListView(Context context) {
        super(context);
    }

    public AddPeerListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AddPeerListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public int computeVerticalScrollOffset() {
        return super.computeVerticalScrollOffset();
    }
}

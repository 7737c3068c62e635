package com.evveza.roadmaster;

import android.widget.TextView;

/**
 * View holder for our header view. We store the UI component in field to make
 * getView faster (we don't need to call findViewById each time)
 *
 */
class HeaderViewHolder{
	/**
	 * Found once at inflate time, then reused through the view tag.
	 */
	TextView title;
}

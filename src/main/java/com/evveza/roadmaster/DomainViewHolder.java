/*
 * Holds the name cell of a domain row, assigned by the adapter.
 */
package com.evveza.roadmaster;

import android.widget.TextView;

class DomainViewHolder
{
  TextView  domainNameTextView;
}

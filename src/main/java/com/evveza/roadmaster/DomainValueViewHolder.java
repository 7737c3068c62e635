/*
 * Holds the four text cells of a domain-value row, looked up once when the row is inflated, so the
 * adapter can refill them on every bind.
 */
package com.evveza.roadmaster;

import android.view.View;
import android.widget.TextView;

class DomainValueViewHolder
{
final TextView   surfaceTypeTextView;
final TextView   minimumTextView;
final TextView   conditionTextView;
final TextView   timeTextView;

public DomainValueViewHolder(View convertView) {

  //connect views
  surfaceTypeTextView = (TextView) convertView.findViewById(R.id.domainvalue_cell_surfacetype);
  minimumTextView     = (TextView) convertView.findViewById(R.id.domainvalue_cell_minimum);
  conditionTextView   = (TextView) convertView.findViewById(R.id.domainvalue_cell_condition);
  timeTextView        = (TextView) convertView.findViewById(R.id.domainvalue_cell_time);
}
}

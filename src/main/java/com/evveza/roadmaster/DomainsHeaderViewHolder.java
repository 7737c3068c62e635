package com.evveza.roadmaster;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The layout heights of the header and units sections are what the adapter adds up to set the
 * row height. It uses header alone when units are hidden.
 */
class DomainsHeaderViewHolder
{
final ViewGroup header;
final ViewGroup units;
final TextView  headerCurrent;
final TextView  headerMinimum;

public DomainsHeaderViewHolder(View convertView) {
  this.header        = (ViewGroup) convertView.findViewById(R.id.dashboard_header_domains_header);
  this.units         = (ViewGroup) convertView.findViewById(R.id.dashboard_header_domains_units);
  headerCurrent = (TextView) convertView.findViewById(R.id.dashboard_domain_header_current_type);
  headerMinimum = (TextView) convertView.findViewById(R.id.dashboard_domain_header_minimum);
}
}

/*
 * Groups a named area's per-surface data: each DomainValue in values covers one surface type, and
 * lookup scans them in list order.
 */
package com.evveza.roadmaster.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Domain implements Serializable{

	private static final long serialVersionUID = 8874216213925450139L;

	public String					did;
	public String				name;
	public List<DomainValue>	values	= new ArrayList<DomainValue>();	// One value per surface type

	/**
	 * Returns the first value whose surfaceType matches ignoring case, or null when the list is
	 * empty or nothing matches.
	 */
	public DomainValue findDomainValueForSurfaceType(String surfaceType){
		
		for (DomainValue domainValue : values) {
			
			if ( domainValue.surfaceType.equalsIgnoreCase(surfaceType)){
				return domainValue;
			}
		}
		
		return null;
	}

}

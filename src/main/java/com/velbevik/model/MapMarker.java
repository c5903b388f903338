/*
 * A map marker with display text, ids and flags, built empty with a given kind, from a Poi, or
 * from another marker. The kind-only constructor sets the defaults (empty strings, -1 ids, a fresh
 * uuid and token), and both copying constructors start from it and then overwrite what they copy.
 * Equality depends on groupId alone.
 */
package com.velbevik.model;

import android.graphics.Bitmap;

import java.util.Date;

import com.velbevik.tools.CommonUtils;

/**
 * A point shown on the map, built from a Poi or copied from another marker.
 *
 */
public final class MapMarker extends TimestampedPoint {
	
	public int position = -1;
	public int groupId;
	public int visitIndex;
	public int flags;
	public int kind;
	public int sequence;
	public int categoryId;
	public int remoteId;
	public int duration;
	
	public String label;
	public String description;
	public String comment;
	public String title;
	public String sourceId;
	public String suffix;
	public String uuid;
	public String token;
	
	public boolean selected;
	public Date date;
	public Bitmap icon;
	

	public MapMarker(int kindHint){
		
		comment = "";
		sourceId = "";
		label = "";
		categoryId = -1;
		duration = -1;
		token = CommonUtils.newAaPrefixedLocalId();
		uuid = CommonUtils.newApoiId();
		remoteId = -1;
		title = "";
		suffix = "_";
		
		flags = 0;
		
		kind = kindHint;
	}

	public MapMarker(Poi poi, int kindHint){
		
		this(kindHint);
		
		if(poi != null){

			//Mapping common properties
			this.sequence = poi.subjectId;
			this.setLatitude(poi.getLatitude());
			this.setLongitude(poi.getLongitude());
			this.uuid = poi.localId;
			this.categoryId = poi.mtripId;
			this.label = poi.name;
			this.description = poi.categoryName;
			this.visitIndex = poi.categoryId;
			this.duration = poi.shareId;
			
			// A non-blank picture name not already starting with local gains a local_ prefix, e.g.
			// abc.jpg becomes local_abc.jpg; blank or local… names are copied as they are.
			if(!CommonUtils.isBlank(poi.picture) && !poi.picture.startsWith("local")){
				this.sourceId = "local_"+poi.picture;
			}
			else{
				this.sourceId = poi.picture;
			}
			this.suffix = poi.yelpUrl;
		}
	}
	
	public MapMarker(MapMarker marker){
		
		// A copy always gets kind 1; duration, flags, comment, title and suffix keep the defaults,
		// not the source's values.
		this(1);
		
		if(marker != null){

			//Mapping common properties
			this.sequence = 900002;
			this.setLatitude(marker.getLatitude());
			this.setLongitude(marker.getLongitude());
			this.uuid = marker.uuid;
			this.categoryId = marker.categoryId;
			this.label = marker.label;
			this.description = marker.description;
			this.visitIndex = marker.visitIndex;
			this.sourceId = marker.sourceId;
			if(marker.sequence > 0){
				this.sequence = marker.sequence;
			}
		}
	}
	
	/**
	 * @return true if marker has valid coordinates
	 */
	/** The title a shared POI link carries: its name, followed by its category when there is one. */
	public final String getShareTitle(){
		if(CommonUtils.isBlank(description)){
			return CommonUtils.nullToEmpty(label);
		}
		return CommonUtils.nullToEmpty(label) + " - " + description;
	}

	/**
	 * -500 in either coordinate means the marker has no location.
	 */
	public final boolean hasLocation(){		
		
		return (this.getLongitude() != -500) && (this.getLatitude() != -500);
	}
	
	/**
	 * @return true if the marker has a non-empty comment
	 */
	public final boolean hasComment(){
		
		return (this.comment != null && this.comment.length() > 0);
	}
	
	@Override
	public final boolean equals(Object otherObject){
		
		if(otherObject == null || !(otherObject instanceof MapMarker)) return false;
		
	    MapMarker marker = (MapMarker) otherObject;
	    // Markers with the same groupId are equal whatever their position or text.
	    return marker.groupId == this.groupId;
	}
}

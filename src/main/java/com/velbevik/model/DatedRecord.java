/*
 * Mutable record adding server and local ids, label, state, date and flag to TimestampedPoint;
 * both ids start at -1.
 */
package com.velbevik.model;

import java.util.Date;

public final class DatedRecord extends TimestampedPoint {
  public int serverId;
  public int localId;
  public String label;
  public int state;
  public Date date;
  public boolean flagged;

  public DatedRecord() {
    this.serverId = -1;
    this.localId = -1;
    this.label = "";
    this.state = 0;
  }
}

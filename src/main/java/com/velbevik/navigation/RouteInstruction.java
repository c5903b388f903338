/*
 * Holds one step of a walking or metro route and turns it into text. getTurnCode maps the turn
 * type to a one-character code. getInstructionText first resolves the name, direction and exit
 * texts from compass resource ids, metro station data or street names and caches them. It then
 * picks a localized message by turn type, and toString gives a debug line.
 */
package com.velbevik.navigation;

import android.content.Context;

import com.lybianspider.guide.libya.R;
import com.velbevik.dao.Database;
import com.velbevik.dao.MtripDao;
import com.velbevik.model.MetroStations;
import com.velbevik.model.StreetQueries;
import com.velbevik.tools.AppUtils;
import com.velbevik.types.InstructionType;
import com.velbevik.types.TransportMode;

import org.mapsforge.a.a.a_2;

import java.util.HashMap;

public final class RouteInstruction {
    public TransportMode travelMode;
    public InstructionType turnType;
    public a_2 position;
    public String name;
    public String direction;
    public String exitName;
    /**
     * -1 means no id; any negative id resolves to empty text.
     */
    public int nameId = -1;
    public int directionId = -1;
    public int exitId = -1;
    /**
     * Set once all three texts are resolved, so later calls skip the lookups; an exception before
     * that leaves it false, and the next call tries again.
     */
    private boolean textResolved = false;
    public double distance = 0.0d;

    /**
     * Several turn types share one code; a null or unlisted type gives an empty string.
     */
    public final String getTurnCode() {
        if (this.turnType != null) {
            switch (this.turnType) {
                case HEAD:
                case CONTINUE:
                    return "n";
                case TAKEMETRO:
                    return "4";
                case STOP:
                case TRANSIT:
                case ENTER:
                case EXIT:
                    return "5";
                case LEFT:
                    return "l";
                case RIGHT:
                    return "m";
                case SLIGHT_LEFT:
                    return "o";
                case SLIGHT_RIGHT:
                    return "p";
            }
        }
        return "";
    }

    public final String getInstructionText(Context context, MtripDao database) {
        try {
            if (!this.textResolved) {
                // Compass names are stored as resource ids and are localized directly instead of
                // being looked up in station or street data.
                boolean isDirection = this.nameId == R.string.NORTH || this.nameId == R.string.SOUTH || this.nameId == R.string.NORTH_EAST || this.nameId == R.string.NORTH_WEST || this.nameId == R.string.EAST || this.nameId == R.string.WEST || this.nameId == R.string.SOUTH_WEST || this.nameId == R.string.SOUTH_EAST;
                if (this.turnType == InstructionType.TAKEMETRO) {
                    // The map is keyed by the id written as a decimal string, so nameId 12 is
                    // looked up as "12"; a missing key gives null.
                    HashMap<String, String> mapStopsToName = MetroStations.loadMetroNumToLine(database);
                    if (isDirection) {
                        this.name = context.getString(this.nameId);
                    } else if (this.nameId >= 0) {
                        this.name = mapStopsToName.get(Integer.valueOf(this.nameId).toString());
                    } else {
                        this.name = "";
                    }
                    // A walking step reads the direction and exit from the same map, while other
                    // modes ask MetroStations by station id; with no database the field keeps
                    // whatever value it already had.
                    if (this.directionId >= 0) {
                        if (this.travelMode == TransportMode.WALK) {
                            this.direction = mapStopsToName.get(Integer.valueOf(this.directionId).toString());
                        } else if (database != null) {
                            this.direction = MetroStations.getStationName(this.directionId, database);
                        }
                    } else {
                        this.direction = "";
                    }
                    if (this.exitId >= 0) {
                        if (this.travelMode == TransportMode.WALK) {
                            this.exitName = mapStopsToName.get(Integer.valueOf(this.exitId).toString());
                        } else if (database != null) {
                            this.exitName = MetroStations.getStationName(this.exitId, database);
                        }
                    } else {
                        this.exitName = "";
                    }
                } else {
                    if (isDirection) {
                        this.name = context.getString(this.nameId);
                    } else if (this.nameId < 0 || database == null) {
                        this.name = "";
                    } else if (this.travelMode == TransportMode.WALK) {
                        this.name = StreetQueries.getStreetName(this.nameId, (Database) database);
                    } else {
                        this.name = MetroStations.getStationName(this.nameId, database);
                    }
                    if (this.directionId < 0 || database == null) {
                        this.direction = "";
                    } else if (this.travelMode == TransportMode.WALK) {
                        this.direction = StreetQueries.getStreetName(this.directionId, (Database) database);
                    } else {
                        this.direction = MetroStations.getStationName(this.directionId, database);
                    }
                    if (this.exitId < 0 || database == null) {
                        this.exitName = "";
                    } else if (this.travelMode == TransportMode.WALK) {
                        this.exitName = StreetQueries.getStreetName(this.exitId, (Database) database);
                    } else {
                        this.exitName = MetroStations.getStationName(this.exitId, database);
                    }
                }
                this.textResolved = true;
            }
            // Each turn type chooses between a short message and one that includes the resolved
            // name or direction, and it uses the short form when that text is empty.
            if (this.turnType == InstructionType.HEAD) {
                if (this.direction.equals("")) {
                    return context.getString(R.string.Head_STRING, this.name);
                }
                return context.getString(R.string.Head_STRING_on_STRING, this.name, this.direction);
            } else if (this.turnType == InstructionType.CONTINUE) {
                if (this.name.equals("")) {
                    return context.getString(R.string.Continue);
                }
                return context.getString(R.string.Continue_onto_STRING, this.name);
            } else if (this.turnType == InstructionType.RIGHT) {
                String side = context.getString(R.string.Right);
                if (this.name.equals("")) {
                    return context.getString(R.string.Turn_STRING, side);
                }
                return context.getString(R.string.Turn_STRING_at_STRING, side, this.name);
            } else if (this.turnType == InstructionType.LEFT) {
                String side = context.getString(R.string.Left);
                // For a left turn, a lone newline also counts as an empty name.
                if (this.name.equals("") || this.name.equals("\n")) {
                    return context.getString(R.string.Turn_STRING, side);
                }
                return context.getString(R.string.Turn_STRING_at_STRING, side, this.name);
            } else if (this.turnType == InstructionType.SLIGHT_LEFT) {
                String side = context.getString(R.string.Left);
                if (this.name.equals("")) {
                    return context.getString(R.string.Slight_STRING, side);
                }
                return context.getString(R.string.Slight_STRING_at_STRING, side, this.name);
            } else if (this.turnType == InstructionType.SLIGHT_RIGHT) {
                String side = context.getString(R.string.Right);
                if (this.name.equals("")) {
                    return context.getString(R.string.Slight_STRING, side);
                }
                return context.getString(R.string.Slight_STRING_at_STRING, side, this.name);
            } else if (this.turnType == InstructionType.ENTER) {
                return context.getString(R.string.Enter_Metro_at_Station_STRING, this.name);
            } else {
                if (this.turnType == InstructionType.EXIT) {
                    return context.getString(R.string.Stop_and_Exit_Metro_at_Station_STRING, this.name);
                }
                if (this.turnType == InstructionType.STOP) {
                    return context.getString(R.string.Stop_at_Station_STRING, this.name);
                }
                if (this.turnType == InstructionType.TAKEMETRO) {
                    // Unlike the other branches, this one also accepts a null direction and falls
                    // back to the short line message.
                    if (this.direction == null || this.direction.length() <= 0) {
                        return context.getString(R.string.Take_line_STRING, this.name);
                    }
                    return context.getString(R.string.Take_line_STRING_direction_STRING, this.name, this.direction);
                } else if (this.turnType == InstructionType.TRANSIT) {
                    return context.getString(R.string.Transit_to_Station_STRING, this.name);
                } else {
                    // Types without a message of their own, including a null turn type, give an
                    // empty string.
                    return "";
                }
            }
        } catch (Exception e) {
            // Any failure during lookup or formatting is logged and yields an empty instruction.
            AppUtils.logException(e, false);
            return "";
        }
    }

    @Override
    public final String toString() {
        // An empty string when the turn type and all three texts are unset; otherwise one debug
        // line with the type, distance and three names.
        if (this.turnType == null && this.name == null && this.direction == null && this.exitName == null) {
            return "";
        }
        return "Instruction: " + this.turnType + " distance :" + this.distance + " name1: " + this.name + " name2: " + this.direction + " name3: " + this.exitName;
    }
}

/*
 * Groups three lists: HarmsList entries, plus group and type entries that both use HarmTypesList.
 */
package hu.zalroro.macrofarm.model.data;

import java.util.List;

public class HarmsWS {
	
	public List<HarmsList> Harms; 
	public List<HarmTypesList> HarmGroups;
	public List<HarmTypesList> HarmTypes;
	
}

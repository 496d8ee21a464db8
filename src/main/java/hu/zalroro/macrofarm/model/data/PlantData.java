/*
 * Public-field holder for one plant on a land: ids, names, bugWarning and agentWarning as ints,
 * and phenology lists. It also holds four LandHarmsData lists named morbicHarms, pestHarms, harms
 * and inactiveButProtectedHarms.
 */
package hu.zalroro.macrofarm.model.data;

import java.util.List;

public class PlantData {
	
	public int specTypeId;
	public int landId;
	public int Plantid;
	public int bugWarning;
	public int agentWarning;
	public String Plantname;
	public String Planttype;
	public List<ActualPhenologyData> fenology;
	public List<LandHarmsData> morbicHarms;
	public List<LandHarmsData> pestHarms;
	public List<LandHarmsData> harms;
	public List<LandHarmsData> inactiveButProtectedHarms;
	public List<String> lands;
	public List<String> fenologyList;


}

/*
 * Links an id with a species type id and a harm id, through private fields with getters and
 * setters. The three-argument constructor sets all three fields, while the no-argument one leaves
 * each at 0.
 */
package hu.zalroro.macrofarm.model.data;

public class HarmRelation {

	
	public HarmRelation(int id, int speciesTypeId, int harmId) {
		super();
		this.id = id;
		this.speciesTypeId = speciesTypeId;
		this.harmId = harmId;
	}
	
	public HarmRelation() {
	}
	
	private int id;
	private int speciesTypeId;
	private int harmId;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getSpeciesTypeId() {
		return speciesTypeId;
	}
	public void setSpeciesTypeId(int speciesTypeId) {
		this.speciesTypeId = speciesTypeId;
	}
	public int getHarmId() {
		return harmId;
	}
	public void setHarmId(int harmId) {
		this.harmId = harmId;
	}
}

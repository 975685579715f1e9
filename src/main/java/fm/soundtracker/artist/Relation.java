/*
 * Pairs a relation type with its link in public, mutable fields.
 */
package fm.soundtracker.artist;

public class Relation {
	public String tag;
	public String link;
	public Relation(String tag,String link){
		this.tag=tag;
		this.link=link;
	}
}

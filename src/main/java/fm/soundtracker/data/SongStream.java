package fm.soundtracker.data;

public class SongStream {
	int size;
	int starts;
	int ends;
	byte[] songStream;
	
	
	String ContentRange =null;
	String ContentLenght = null;
	String ContentType = null;

	
	
	
	byte[] getSongStream(){
		return songStream;
	}
	public int size() {
		return size;
	}
	
	public void setSize(int x ){
		size = x;
	}
	
	public int getStarts() {
		return starts;
	}
	
	public void setStarts(int x ){
		starts = x;
	}
	
	public int getEnds() {
		return ends;
	}
	
	public void setEnds(int x ){
		ends = x;
	}
	
	public void setSongStream(byte[] x ){
		songStream = x;
	}
	
	//Values taken from the headers of the HTTP response
	
	public String getContentRange(){
		return ContentRange;
	}
	
	public String getContentLenght(){
		return ContentLenght;
	}
	
	public String getContentType(){
		return ContentType ;
	}
	
	public void setContentLenght(String s){
		ContentLenght = s;
	}
	public void setContentType(String s){
		ContentType = s;
	}
	
	/**
	 * Expects only the header value, such as "bytes 0-17471244/17471245", without the
	 * "Content-Range:" name. The dash in that name would be found first and the parse would fail.
	 */
	public void setContentRange(String x){
		//eg: Content-Range: bytes 0-17471244/17471245

		ContentRange= x;
		
		int slashIndex = x.indexOf("/");
		int dashIndex = x.indexOf("-");
		// The first 's' ends the "bytes" unit, so the start number follows it, as in " 0".
		int bytesIndex = x.indexOf("s");

		String fullLength = x.substring(slashIndex+1);
		String rangeTo = x.substring(dashIndex+1,slashIndex); 
		// For the example: rangeFrom " 0", rangeTo "17471244", fullLength "17471245". Only
		// rangeFrom has a leading space to trim.
		String rangeFrom = x.substring(bytesIndex+1,dashIndex);
		
		// Values above the int range throw NumberFormatException.
		setSize(Integer.parseInt(fullLength));
		setStarts(Integer.parseInt(rangeFrom.trim()));
		setEnds(Integer.parseInt(rangeTo));
		
	}
	
}

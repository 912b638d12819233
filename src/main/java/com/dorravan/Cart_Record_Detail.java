/*
 * Holds the nine text fields of one cart record, each a String set and read through plain
 * accessors, which CartListBaseAdapter reads to fill one row.
 */
package com.dorravan;

public class Cart_Record_Detail{
	private String CompanyName;
	private String Name;
	private String SourceCity;
	private String SourceTown;
	/**
	 * Seats is kept as a String, so the adapter passes it to TextView.setText as text; an int
	 * there would be taken as a resource id instead.
	 */
	private String Seats;
	/**
	 * Date and time stay as separate unparsed strings and are shown exactly as stored.
	 */
	private String JourneyDate;
	private String JourneyTime;
	private String DestinationCity;
	private String DestinationTown;
	
	
/**
 * Setters store the value as given, including null, and a getter returns null until its setter has
 * run.
 */
public void setName(String Name){
	this.Name =Name;
	}
	public String getName() {
		return Name;
	}

    public void setCompanyName(String CompanyName) {
    	this.CompanyName =CompanyName;
    }
   public String getCompanyName() {
    	return CompanyName;
    }
    public void setSeats(String Seats){
    	this.Seats =Seats;
        }
    
    public String getSeats() {
    		return Seats;
    	}
    
    public void setSourceCity(String SourceCity ) {
    	this.SourceCity =SourceCity;
         }

    
    public String getSourceCity() {
    		return SourceCity;
    	}
    public void setSourceTown(String SourceTown ) {
    	this.SourceTown =SourceTown;
         }
	
	public String getSourceTown() {
    		return SourceTown;
    	}
    
    public void setJourneyDate(String JourneyDate ) {
    	this.JourneyDate =JourneyDate;
         }
	
	public String getJourneyDate() {
    		return JourneyDate;
    	}
    
    public void setJourneyTime(String JourneyTime ) {
    	this.JourneyTime =JourneyTime;
         }
	
	public String getJourneyTime() {
    		return JourneyTime;
    	}
    
    public void setDestinationCity(String DestinationCity) {
    	this.DestinationCity =DestinationCity;
         }

    
    public String getDestinationCity() {
    		return DestinationCity;
    	}
    public void setDestinationTown(String DestinationTown) {
    	this.DestinationTown =DestinationTown;
         }

    
    public String getDestinationTown() {
    		return DestinationTown;
    	}
    
    
}

/*
 * Plain holder for the status row: poll version, update id and last-update time.
 * getLastUpdatedString formats the date in the locale's default date style, in UTC rather than
 * local time, and returns "NA" when no date is set.
 */
package nz.co.zenteto.db;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Status {
	
	private int dbVersion;
	private int updateId;
	private Date lastUpdated;
	
	public int getDbVersion() {
		return dbVersion;
	}
	public void setDbVersion(int dbVersion) {
		this.dbVersion = dbVersion;
	}
	public int getUpdateId() {
		return updateId;
	}
	public void setUpdateId(int updateId) {
		this.updateId = updateId;
	}
	public Date getLastUpdated() {
		return lastUpdated;
	}
	public void setLastUpdated(Date lastUpdated) {
		this.lastUpdated = lastUpdated;
	}
	public String getLastUpdatedString() {
		if (lastUpdated == null)
			return "NA";
		
		DateFormat df = DateFormat.getDateInstance();
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		return (df.format(lastUpdated));
		
	}
	

}

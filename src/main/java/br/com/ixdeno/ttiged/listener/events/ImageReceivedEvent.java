/*
 * Carries a job id and an image path on top of the event and image ids inherited from TTIGEDEvent;
 * both are plain values with no checks.
 */
package br.com.ixdeno.ttiged.listener.events;

public class ImageReceivedEvent extends TTIGEDEvent{

	private String jobid;
	private String imagepath;
	public String getJobid() {
		return jobid;
	}
	public void setJobid(String jobid) {
		this.jobid = jobid;
	}
	public String getImagepath() {
		return imagepath;
	}
	public void setImagepath(String imagepath) {
		this.imagepath = imagepath;
	}
	
}

/*
 * Receives print job events from javax.print and writes each one to the shared log, so a job's
 * progress, cancellation or failure shows up there without affecting the caller.
 */
package br.com.ixdeno.ttiged.xmlcollector;

import br.com.ixdeno.sefaz.log.MyLogger;

import javax.print.event.PrintJobEvent;
import javax.print.event.PrintJobListener;

public class MyPrinterListener implements PrintJobListener {

	/**
	 * Every callback logs the same way, the event's text after a slash prefix; none of them acts
	 * on the event.
	 */
	@Override
	public void printDataTransferCompleted(PrintJobEvent pje) {
		MyLogger.getLog().info("///// "+pje.toString());
		
	}

	@Override
	public void printJobCanceled(PrintJobEvent pje) {
		MyLogger.getLog().info("///// "+pje.toString());
		
	}

	@Override
	public void printJobCompleted(PrintJobEvent pje) {
		MyLogger.getLog().info("///// "+pje.toString());
		
	}

	@Override
	public void printJobFailed(PrintJobEvent pje) {
		MyLogger.getLog().info("///// "+pje.toString());
		
	}

	@Override
	public void printJobNoMoreEvents(PrintJobEvent pje) {
		MyLogger.getLog().info("///// "+pje.toString());
		
	}

	@Override
	public void printJobRequiresAttention(PrintJobEvent pje) {
		MyLogger.getLog().info("///// "+pje.toString());
		
	}

}

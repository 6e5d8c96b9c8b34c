/*
 * Remote interface the RMI clients call. It covers date-range queries for image and set records,
 * downloads of images, PDFs and XML, canhoto creation, OCR of files, entity lookup and image
 * updates, and every method can throw RemoteException.
 */
package br.com.ixdeno.ttiocr.manager;

import br.com.ixdeno.ttiocr.persistence.XMLImageInfo;
import br.com.ixdeno.ttiocr.persistence.XMLSetInfo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public interface TTIOCRManager extends Remote {

	Vector<XMLImageInfo> findXMLImageInfo(String cnpjEmt, String cnpjDest,	Date d1, Date d2, Hashtable<String, Object> props) throws RemoteException;
	Vector<XMLSetInfo> findXMLSetInfo(String cnpjEmt, String cnpjDest, Date d1, Date d2, Hashtable<String, Object> props) throws RemoteException;
	byte[] downloadImage(String idimage,Hashtable<String, String> props) throws RemoteException;
	byte[] downloadPDF(File pdffile, Hashtable<String, String> props) throws RemoteException;
	byte[] downloadPDFXML(String id,Hashtable<String, String> props) throws RemoteException;
	String downloadXML(String id,Hashtable<String, String> props) throws RemoteException;
	Hashtable<String,String> getAllEmits(Hashtable<String, String> props) throws RemoteException;
	void processImageFile(File file) throws RemoteException;
	File generateCanhoto(Vector<String> xmlkeys,Hashtable<String, String> props) throws RemoteException;
	/**
	 * The implementation chooses what to do from the keys present in params, and returns null for
	 * most of them.
	 */
	Hashtable<String,Object> genericRemoteCall(Hashtable<String,Object> params) throws RemoteException;
	Object findEntity(Object id,Class c) throws RemoteException;
	void updateRecognizedImage(String keyxml,BufferedImage image,Hashtable<String,Object> params) throws RemoteException;
	/**
	 * The implementation only notifies listeners with an event whose key is "close all".
	 */
	void closeDialogs() throws RemoteException;

}

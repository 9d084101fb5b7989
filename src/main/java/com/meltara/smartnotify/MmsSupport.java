package com.meltara.smartnotify;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.widget.Toast;

import com.meltara.google.android.mms.ContentType;
import com.meltara.google.android.mms.InvalidHeaderValueException;
import com.meltara.google.android.mms.pdu.EncodedStringValue;
import com.meltara.google.android.mms.pdu.NotifyRespInd;
import com.meltara.google.android.mms.pdu.PduBody;
import com.meltara.google.android.mms.pdu.PduComposer;
import com.meltara.google.android.mms.pdu.PduParser;
import com.meltara.google.android.mms.pdu.PduPart;
import com.meltara.google.android.mms.pdu.PduPersister;
import com.meltara.google.android.mms.pdu.RetrieveConf;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import unnamed.AppSettings;
import unnamed.ControllerBase;
import unnamed.WapException;
import unnamed.NotificationHistory;
import unnamed.ViewUtils;

@SuppressLint("NewApi")
public class MmsSupport {
	/**
	 * Content authority of the URIs built for the download and upload cache files;
	 * grantUriPermission also passes it as the package argument.
	 */
	public final static String AUTHORITY = "com.meltara.smartnotify.MmsFileProvider";
	/**
	 * Action of the broadcast that the download's PendingIntent sends to SNBroadcastReceiver when
	 * SmsManager finishes.
	 */
	public final static String ACTION_MMS_RECEIVED = "com.meltara.smartnotify.MMS_RECEIVED_ACTION";
	/**
	 * Action of the broadcast sent to SNBroadcastReceiver when sendMultimediaMessage finishes
	 * sending the reply.
	 */
	public final static String ACTION_MMS_NOTIFYRESPIND = "com.meltara.smartnotify.ACTION_MMS_NOTIFYRESPIND";
	
	/**
	 * Values for MMSPart.type; GetMMSPartsArray sets MMS_IMAGE on every part it returns.
	 */
	public final static int MMS_IMAGE = 1;
	public final static int MMS_TEXT = 2;

	static void handleNotifyRespIndResult(Context context, int resultCode, Intent intent) {
	
	}
	
	/**
	 * Grants write access on contentUri, passing AUTHORITY as the package argument;
	 * downloadMessage and writePduToTempFile both call it before the URI reaches SmsManager.
	 */
	private static void grantUriPermission(Context context, Uri contentUri) {
	    context.grantUriPermission(AUTHORITY, contentUri,
	            Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
	}
	
	/**
	 * Starts a download into cache/download.<time>.dat on the thread pool and returns at once; the
	 * result arrives later as the broadcast built below. For time 1700 the file is
	 * download.1700.dat and the request code is 1700; the int cast keeps only the low 32 bits, so
	 * times that differ only above them share a request code.
	 */
	@SuppressLint("NewApi")
	static void downloadMessage(final Context context, final String locationUrl, final Uri mmsuri, final long time, final String id, final String number, final int simid) {

    	// Because the time is in the file name, downloads with distinct times get distinct files,
    	// while a second download with the same time reuses the same file.
    	final String   fileName = "download." + time + ".dat";
        final File     mDownloadFile = new File(context.getCacheDir(), fileName);
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {

		        // The path is the bare file name, the same shape writePduToTempFile builds for
		        // uploads; SmsManager writes the downloaded PDU through this URI.
		        final Uri contentUri = new Uri.Builder()
		                .authority(AUTHORITY)
		                .path(fileName)
		                .scheme(ContentResolver.SCHEME_CONTENT)
		                .build();

		    	// handleReceivedResult reads back each extra set here: filename to read and delete
		    	// the file, mmsuri to remove the placeholder row, contentLocation, time and simid
		    	// for the reply, and mmsid and number for the notification.
		    	Intent intent = new Intent(context, SNBroadcastReceiver.class);
		        intent.setAction(ACTION_MMS_RECEIVED);
		        intent.putExtra("filename", mDownloadFile.getPath());
		        intent.putExtra("mmsuri", mmsuri.toString());
		        intent.putExtra("contentLocation", locationUrl);
		        intent.putExtra("time", time);
		        intent.putExtra("mmsid", id);
		        intent.putExtra("number", number);
		        intent.putExtra("simid", simid);
		        
	            MmsSupport.grantUriPermission(context, contentUri);

		        // The request code is keyed on the message time, so each download keeps its own
		        // pending result; FLAG_CANCEL_CURRENT only replaces one with the same time.
		        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) time, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		        // With no SmsManager for this SIM the download is never requested, so no result
		        // broadcast is sent for it.
		        SmsManager smsmanager = AppSettings.getSmsManager(context, simid);
		        if (smsmanager != null)
		        	smsmanager.downloadMultimediaMessage(context, locationUrl, contentUri, null, pendingIntent);
			}
		});
		
	}
	
	/**
	 * On RESULT_OK this reads the whole cache file and parses it. If the PDU is a RetrieveConf, it
	 * persists it to the inbox, removes the placeholder, sends the NotifyRespInd and passes a
	 * notification bundle to AppSettings.handleMmsReceived. Any other result code only shows a
	 * toast with the code.
	 */
	static void handleReceivedResult(Context context, int resultCode, Intent intent) {
	
    	if (resultCode == Activity.RESULT_OK) {

                InputStream input = null;
                File mDownloadFile = new File(intent.getStringExtra("filename"));
                try {
                    // The length is cast to int and read with a single read call. If fewer bytes
                    // come back, parsing is skipped and the message is dropped, though the file is
                    // still closed and deleted below.
                    int nBytes = (int) mDownloadFile.length();
                    input = new FileInputStream(mDownloadFile);
                    byte[] response = new byte[nBytes];
                    int nRead = input.read(response, 0, nBytes);
                    if (nRead == nBytes) {
	                    ControllerBase pdu = null;
	                    try {
	                    	// Parse failures are swallowed and leave pdu null, so a file that does
	                    	// not parse produces no notification.
	                    	pdu = (new PduParser(response)).parse();
	                    }
	                    catch (Exception e) {
	                    }
	                    if (pdu != null) {
	                    	if (pdu instanceof RetrieveConf) {
	                            RetrieveConf retrieveConf = (RetrieveConf) pdu;
	                            PduPersister pdupersister = PduPersister.getPduPersister(context);
	                            Uri newlocation = null;
	                        	try {
	                        		// Persisting returns the new row's URI, whose last segment
	                        		// becomes NEWID. On failure newlocation stays null and the
	                        		// placeholder row is not deleted.
	                        		newlocation = pdupersister.persist(pdu, Uri.parse("content://mms/inbox"), true, true, null);
								} catch (Exception e) {
									newlocation = null;
									e.printStackTrace();
								}
	                        	String mmsuri = intent.getStringExtra("mmsuri");
	                        	if (mmsuri != null && newlocation != null) {
	                        		try {
	                            		// Deletes the notification-indication row once the full
	                            		// message is persisted, so the inbox does not hold both the
	                            		// placeholder and the full message.
	                            		context.getContentResolver().delete(Uri.parse(mmsuri), null, null);
	                        		}
	                        		catch (Exception ex) {
	                        			
	                        		}
	                        	}
	                            String contentLocation = intent.getStringExtra("contentLocation");
	                            try {
		                            // The reply is sent even when persisting failed. Header and
		                            // compose exceptions are only logged and do not stop the
		                            // notification below.
		                            sendNotifyRespInd(context, retrieveConf, contentLocation, intent.getLongExtra("time", 0), intent.getIntExtra("simid", -1));
								} catch (InvalidHeaderValueException e) {
									e.printStackTrace();
								} catch (WapException e) {
									e.printStackTrace();
								}
	                            
	                            // Subject, text and image come from the parsed RetrieveConf in
	                            // memory, not from the row just persisted.
	                            String subject = getSubject(retrieveConf);
	                            String text = getMessageText(retrieveConf);
	                            Bitmap bmp = getFirstImage(retrieveConf);
	                            long time = intent.getLongExtra("time", 0);
	                            String id = intent.getStringExtra("mmsid");
	                            String newid = null;
	                            Bundle extra = new Bundle();
	                    		extra.putString("TYPE", "NOTIFICATION");
	                    		extra.putString("NUMBER", intent.getStringExtra("number"));
	                    		// NEWID stays null when persisting failed, while ID keeps the
	                    		// original id from the extras.
	                    		if (newlocation != null)
	                    			newid = newlocation.getLastPathSegment();
	                    		extra.putString("ID", id);
	                    		extra.putString("NEWID", newid);
	                    		// Item type 26 marks an MMS notification for the popup.
	                    		extra.putInt("ITEMTYPE", 26);
	                    		extra.putString("DESCRIPTION", subject);
	                    		extra.putString("TEXT", text);
	                    		extra.putLong("TIME", time);
	                    		// add extras
	                    		if (bmp != null) {
	                    			NotificationHistory notificationextras = NotificationHistory.instance;
	                    			if (notificationextras != null) {
	                        			notificationextras.counter++;
	                        			String dataholderid = id + "-" + notificationextras.counter;
	                        			extra.putInt("EXTRASCOUNTER", notificationextras.counter);
	                    				extra.putString("DATAHOLDERID", dataholderid);
	                        			notificationextras.entries.put(dataholderid, ViewUtils.cropBitmapRounded(bmp, 6, AppSettings.themePopup == 6, false, false, 0, false));
	                    			}
	                    		}
	                    		AppSettings.handleMmsReceived(context, extra);
	                    	}
	                    }
                    }
                    // Close and delete run only when reading did not throw; an IOException or
                    // FileNotFoundException skips both and is swallowed.
                    input.close();
            		mDownloadFile.delete();
                } catch (FileNotFoundException e) {

                } catch (IOException e) {

                }
            
    	}
    	else {
    		Toast.makeText(context, "MMS error: " + resultCode, Toast.LENGTH_LONG).show();
    	}

	}

	/**
	 * Returns the text of the first text/plain part of message mmsId. A stored part (_data set) is
	 * read through getMmsText; an inline part comes from the text column. Returns null when no
	 * part is text/plain, and later text parts are ignored.
	 */
	public static String getFirstMmsText(ContentResolver contentresolver, String mmsId) {
	
		String text = null;
		
		String selectionPart = "mid=" + mmsId;
		Uri uri = Uri.parse("content://mms/part/");
		Cursor cursor = contentresolver.query(uri, null, selectionPart, null, null);
		if (cursor.moveToFirst())  
		{  
		   do  
		   {  
			   String partId = cursor.getString(cursor.getColumnIndex("_id"));  
		       String type = cursor.getString(cursor.getColumnIndex("ct"));  
		       if ("text/plain".equals(type))  
		       {  
		    	   String data = cursor.getString(cursor.getColumnIndex("_data"));  
		    	   if (data != null) {  
		    		   text = getMmsText(contentresolver, partId);
		    	   }
		    	   else  
		    	   {
		    		   text = cursor.getString(cursor.getColumnIndex("text"));  
		    	   }
		    	   break;
		       }  
		   } while (cursor.moveToNext());
		}
		if (cursor != null)  
			cursor.close();   
		
		return text;
	}
	
	/**
	 * Returns the part before the first semicolon, so a;b gives a and ;b gives an empty string;
	 * null or empty input gives null.
	 */
	public static String getFirstAddressNumber(String number) {
	
		if (number != null && number.length() != 0) {
			String[] separateAddresses = number.split("[;]");
			number = separateAddresses[0];
		}
		else {
			number = null;
		}
		
		return (number);
	}
	
	/**
	 * Returns the first FROM or TO address of message id that AppSettings.isPhoneNumber accepts.
	 * With all set, it returns every accepted address followed by a semicolon, with dashes
	 * removed: 555-1234 and 555-9876 give 5551234;5559876;. A null or empty id, or no accepted
	 * row, gives an empty string; a query with no rows gives null.
	 */
	public static String getAddressNumber(ContentResolver contentresolver, String id, boolean all) {
	
		String adress = null;
		if (id == null || id.length() == 0)
			adress = "";
		else {
			String selectionAdd = new String("(type=137 or type=151)"); // PduHeaders.FROM + "" or PduHeaders.TO
			String uriStr = "content://mms/" + id + "/addr";
			Uri uriAddress = Uri.parse(uriStr);
			Cursor cAdd = contentresolver.query(uriAddress, null, selectionAdd, null, null);
			if (cAdd !=null && cAdd.moveToFirst()) {  
				adress = "";
				do {  
					String phonenumber = cAdd.getString(cAdd.getColumnIndex("address"));  
					if (!AppSettings.isPhoneNumber(phonenumber))
						continue;
					if (all)
						adress += phonenumber + ';';
					else {
						adress = phonenumber;
						break;
					}
				} while (cAdd.moveToNext());
				
				if (adress != null) {
					adress = adress.replace("-", "");
				}
			}
			if (cAdd != null)  
				cAdd.close();  
		}
		
		return(adress);

	}
	
	/**
	 * A missing subject header gives an empty string rather than null.
	 */
	private static String getSubject(RetrieveConf retrieveConf) {
	    EncodedStringValue subject = retrieveConf.getSubject();
	    return subject != null ? subject.getString() : "";
	}	
	
	/**
	 * Decodes the first part whose content type is an image and returns the result even when
	 * decoding yields null; later image parts are not tried. Returns null when the body is missing
	 * or holds no image part.
	 */
	private static Bitmap getFirstImage(RetrieveConf retrieveConf) {
	
	    PduBody pduBody = retrieveConf.getBody();
	    if (pduBody != null) {
	        for (int i = 0; i < pduBody.getPartsNum(); i++) {
	            PduPart part = pduBody.getPart(i);
	            if (part != null && part.getContentType() != null) {
	            	if (ContentType.isImageType(new String(part.getContentType()))) {
	                    return BitmapFactory.decodeByteArray(part.getData(), 0, part.getData().length);
	            	}
	            }
	        }
	    }
	    
	    return null;
	}
	
	/**
	 * Joins the data of every text part in body order with no separator, decoding with the
	 * platform default charset. A text part without data contributes a single dash, and a missing
	 * or text-free body gives an empty string.
	 */
	private static String getMessageText(RetrieveConf retrieveConf) {
		
	    StringBuilder sb = new StringBuilder();
	    PduBody body = retrieveConf.getBody();
	    if (body != null) {
	        for (int i = 0; i < body.getPartsNum(); i++) {
	            PduPart part = body.getPart(i);
	            if (part != null && part.getContentType() != null) {
	                if (ContentType.isTextType(new String(part.getContentType()))) {
	                	byte[] data = part.getData();
	                	if (data == null) data = new byte[] {'-'};
	                    sb.append(new String(data));
	                }
	            }
	        }
	    }
	    return sb.toString();
	}
	
	/**
	 * Reads a stored part as UTF-8 and joins its lines without line breaks, so a\nb becomes ab. An
	 * I/O error returns whatever was read before it, and an empty string when the stream cannot be
	 * opened.
	 */
	private static String getMmsText(ContentResolver contentresolver, String partId) {
		
		Uri partURI = Uri.parse("content://mms/part/" + partId);  
		InputStream is = null;
		StringBuilder sb = new StringBuilder();
		try {  
    	   is = contentresolver.openInputStream(partURI);  
    	   if (is != null) {  
    	       InputStreamReader isr = new InputStreamReader(is, "UTF-8");    
    	       BufferedReader reader = new BufferedReader(isr);    
    	       String temp = reader.readLine();    
    	       while (temp != null) {    
    	            sb.append(temp);     
    	           temp = reader.readLine();
    	       }
    	   }    
		} catch (IOException e) {}  
    	finally {  
    	   if (is != null) {  
    	       try {  
    	           is.close();  
    	       } catch (IOException e) {}
    	   }  
    	}
		
		return (sb.toString());
	}
	
	/**
	 * Treats each character as one byte and decodes those bytes as UTF-8. The Latin-1 encoding
	 * recovers the bytes, so the two characters Ã and © become é. Null input stays null.
	 */
	public static String convertUTF8ToString(String text) {
		String newstr = null;
		try {
			newstr = text == null ? null : new String(text.getBytes("ISO-8859-1"), "UTF-8");
		} catch (UnsupportedEncodingException e) {}
		return newstr;
	}
	
	/**
	 * Decodes a stored part's stream into a bitmap; any exception while opening or decoding gives
	 * null.
	 */
	private static Bitmap getMmsImage(ContentResolver contentresolver, String _id) {
		Uri partURI = Uri.parse("content://mms/part/" + _id);  
		InputStream is = null;
		Bitmap bitmap = null;
		try {  
    	   is = contentresolver.openInputStream(partURI);  
    	   bitmap = BitmapFactory.decodeStream(is);
		} catch (Exception e) {  
    	} finally {  
    	   if (is != null) {  
    	       try {  
    	           is.close();  
    	       } catch (Exception e) {}
    	   }  
    	}
		return bitmap;  
	}
	
	/**
	 * Finds the first part of message mmsId whose ct column is an image type and decodes it
	 * through getMmsImage. It stops at that part even when decoding fails, so null means either no
	 * image part or an undecodable first one.
	 */
	public static Bitmap getFirstImage(ContentResolver contentresolver, String mmsId) {

		Bitmap bitmap = null;
		String selectionPart = "mid=" + mmsId;
		Uri uri = Uri.parse("content://mms/part");
		Cursor cPart = contentresolver.query(uri, null, selectionPart, null, null);
		if (cPart.moveToFirst()) {  
		   do {  
			   String partId = cPart.getString(cPart.getColumnIndex("_id"));  
		       String type = cPart.getString(cPart.getColumnIndex("ct"));  
		       if (ContentType.isImageType(type)) {  
		    	   bitmap = getMmsImage(contentresolver, partId);  
		    	   break;
		       }
		   } while (cPart.moveToNext());
		}
		if (cPart != null)  
			cPart.close();  
		return bitmap;
	}
	
	/**
	 * Finds the thread of message mmsid, then walks that thread's messages in the provider's
	 * order. It returns the first non-null text from GetBodyText, which may belong to a message
	 * other than mmsid. Returns null when the first query returns no cursor or no message in the
	 * thread has a text/plain part.
	 */
	public static String ConversationGetBodyText(ContentResolver contentresolver, String mmsid) {
		
		String msgBody = null;
		
		Uri uri = Uri.parse("content://mms/");
		Cursor cursor = contentresolver.query(uri, null, "_id=" + mmsid, null, null);
		if (cursor != null) {  
		   String threadid = null;
		   if (cursor.moveToFirst()) {
			   // The loop body runs once, so thread_id comes from the first row only.
			   do {  
				   threadid = cursor.getString(cursor.getColumnIndex("thread_id"));  
			   } while (false);
		   }
		   cursor.close();
		   uri = Uri.parse("content://mms/");
		   cursor = contentresolver.query(uri, null, "thread_id=" + threadid, null, null);
		   if (cursor != null) {  
			   if (cursor.moveToFirst()) {
				   do {  
					   String id = cursor.getString(cursor.getColumnIndex("_id"));  
					   msgBody = MmsSupport.GetBodyText(contentresolver, id);
				   } while (msgBody == null && cursor.moveToNext());
			   }
			   cursor.close();
		   }
		}
		
		return msgBody;
	}

	
		
	/**
	 * Same lookup as getFirstMmsText, except that a null cursor is tolerated and gives null.
	 */
	public static String GetBodyText(ContentResolver contentresolver, String mmsId) {
		
    	String msgBody = null;

    	String selectionPart = "mid=" + mmsId;
    	Uri uri = Uri.parse("content://mms/part");
    	Cursor cursor = contentresolver.query(uri, null, selectionPart, null, null);
    	if (cursor != null)  
    	{  
    	   if (cursor.moveToFirst())  
    	   {  
    	      do  
    	      {  
    	    	  String partId = cursor.getString(cursor.getColumnIndex("_id"));  
    	          String type = cursor.getString(cursor.getColumnIndex("ct"));  
    	          if ("text/plain".equals(type))  
    	          {  
    	              String data = cursor.getString(cursor.getColumnIndex("_data"));  
    	              if (data != null)  
    	              {  
    	            	  msgBody = getMmsText(contentresolver, partId);  
    	              }  
    	              else  
    	              {  
    	                  msgBody = cursor.getString(cursor.getColumnIndex("text"));  
    	              }  
    	              break;
    	          }  
    	      } while (cursor.moveToNext());  
    	   }  
    	   cursor.close();  
    	}  
    	
    	return msgBody;
    	
	}
	
	/**
	 * Collects every image part of message mmsId that decodes, in the provider's part order, each
	 * cropped and rounded the same way as the notification image in handleReceivedResult.
	 * Non-image parts and parts that fail to decode are skipped, so the list may be empty.
	 */
	public static ArrayList<MMSPart> GetMMSPartsArray(ContentResolver contentresolver, String mmsId) {
	
		String selectionPart = "mid=" + mmsId;
		Uri uri = Uri.parse("content://mms/part");
		Cursor cPart = null;
		
		ArrayList<MMSPart> imageslist = new ArrayList<MMSPart>();
		
		cPart = contentresolver.query(uri, null, selectionPart, null, null);  
		if (cPart.moveToFirst())  
		{  
			do {  
				String partId = cPart.getString(cPart.getColumnIndex("_id"));  
		       	String type = cPart.getString(cPart.getColumnIndex("ct"));  
		       	if (ContentType.isImageType(type)) {
		       		 Bitmap bitmap = getMmsImage(contentresolver, partId);  
		       		 if (bitmap != null) {
		                MMSPart mmspart = new MMSPart();
		                mmspart.type = MMS_IMAGE;
		                mmspart.image = ViewUtils.cropBitmapRounded(bitmap, 6, AppSettings.themePopup == 6, false, false, 0, false);
		                mmspart.partId = partId;
		               	imageslist.add(mmspart);
		       		 }
		       	}
			} while (cPart.moveToNext());  
		}  
		if (cPart != null)  
			cPart.close();   

		return imageslist;
	}

	/**
	 * Sends nothing when the RetrieveConf has no transaction id. Otherwise it composes a
	 * NotifyRespInd carrying that id into cache/upload.<time>.dat and sends it to contentLocation
	 * through the SIM's SmsManager with that manager's carrier config values. The outcome is
	 * broadcast as ACTION_MMS_NOTIFYRESPIND.
	 */
	public static void sendNotifyRespInd(Context context, RetrieveConf rc, String contentLocation, long time, int simid) throws WapException, InvalidHeaderValueException {
		
		byte[] tranId = rc.getTransactionId();
		if (tranId != null) {
			NotifyRespInd notifyrespInd = new NotifyRespInd(18, tranId, 129);
	        Uri contentUri = MmsSupport.writePduToTempFile(context, notifyrespInd, time);
	        if (contentUri != null) {
            	Intent intent = new Intent(context, SNBroadcastReceiver.class);
             	intent.setAction(ACTION_MMS_NOTIFYRESPIND);
                intent.putExtra("file", contentUri);
                intent.putExtra("contentLocation", contentLocation);
                PendingIntent sentIntent = ViewUtils.getBroadcastPendingIntentLegacy(context, 0, intent, 0);
				SmsManager smsmanager = AppSettings.getSmsManager(context, simid);
                smsmanager.sendMultimediaMessage(context, contentUri, contentLocation, smsmanager.getCarrierConfigValues(), sentIntent);
	        }
		}

	}
    
    /**
     * Composes the PDU into cache/upload.<time>.dat and returns its provider URI. On any failure
     * the file is deleted and a WapException is thrown.
     */
    public static Uri writePduToTempFile(Context context, ControllerBase pdu, long time) throws WapException {
    	
    	// The reply file uses the same time as the download file, so for time 1700 it is
    	// upload.1700.dat next to download.1700.dat.
    	String fileName = "upload." + time + ".dat";
        File mUploadFile = new File(context.getCacheDir(), fileName);
        
        Uri contentUri = new Uri.Builder()
                .authority(AUTHORITY)
                .path(fileName)
                .scheme(ContentResolver.SCHEME_CONTENT)
                .build();

        FileOutputStream writer = null;
        // Permission is granted on the URI before the file is written; the URI only names the
        // file.
        MmsSupport.grantUriPermission(context, contentUri);
        try {
            writer = new FileOutputStream(mUploadFile);
            byte[] pduBytes = new PduComposer(context, pdu).make();
            if (pduBytes == null)
                throw new WapException("Failed to compose PDU");
            writer.write(pduBytes);
        } catch (FileNotFoundException e) {
            if (mUploadFile != null) {
            	mUploadFile.delete();
            }
            throw new WapException("Cannot create raw mms file");
        } catch (IOException e) {
            if (mUploadFile != null)
                mUploadFile.delete();
            throw new WapException("Cannot create raw mms file");
        } catch (OutOfMemoryError e) {
            if (mUploadFile != null) {
            	mUploadFile.delete();
            }
            throw new WapException("Out of memory in composing PDU");
        } finally {
            // The stream is closed on success and failure alike, and close errors are ignored.
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                }
            }
        }
        return contentUri;
    }

}

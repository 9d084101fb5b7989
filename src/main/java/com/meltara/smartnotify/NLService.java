/*
 * Turns notifications posted by other apps into this app's own alerts, and tracks call
 * notifications. When dialer handling is enabled, posts from the stock dialer, phone, telecom or
 * default dialer packages only update the call fields, and posts from packages without an AppInfo
 * entry are remembered as the "other" notification. For apps that have an entry, group and
 * per-notification keys are stored as StringHolders in that entry. If processing is on, title,
 * text, picture and icon are then extracted into a Bundle, which can trigger showNotification, a
 * ReminderDatabase record, a history entry and a popup. Removals either reset the call state or
 * are forwarded to NotificationAccessibilityService.
 */
package com.meltara.smartnotify;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.Person;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.PowerManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.telecom.TelecomManager;
import android.text.Html;

import java.io.InputStream;
import java.util.List;

import unnamed.ActionReceiver2;
import unnamed.AppInfo;
import unnamed.AppSettings;
import unnamed.ContactExtras;
import unnamed.NotificationAccessibilityService;
import unnamed.NotificationApiHelper;
import unnamed.NotificationHistory;
import unnamed.ReminderDatabase;
import unnamed.StringHolder;
import unnamed.ViewUtils;

@SuppressLint("NewApi")
@TargetApi(18)
public class NLService extends NotificationListenerService {
	
	/**
	 * Static, so the flag is shared by every instance of the service. It keeps onCreate from
	 * registering the receiver twice and lets onDestroy unregister only after a registration.
	 */
	public static boolean receiverRegistered;
	public ActionReceiver2 notificationReceiver;
	
	/**
	 * Call state copied from the latest dialer or telecom post; -1 and null mean none seen yet. A
	 * non-null callKey also stops "other" notifications from being recorded.
	 */
	public int callNotificationId = -1;
	public String callKey = null;
	public String callerPackage = null;
	public String defaultDialerPackage = null;
	
	/**
	 * Latest notification from a package without an entry, recorded only while callKey is null. It
	 * is cleared together with the call fields when a pending call's notification is removed.
	 */
	public int otherNotificationId = -1;
	public String otherKey = null;
	public String otherPackage = null;
	/**
	 * Only read and reset here: onNotificationRemoved clears the call and other fields only while
	 * this is true.
	 */
	public boolean callPending = false;
	
    @Override
    public final void onCreate() {
    	
        super.onCreate();
        // Settings and the chosen apps are loaded before the receiver is registered and the
        // dialer is looked up.
        AppSettings.loadSettings(NLService.this, false, false);
        
        // Registration runs once per static flag, so a service recreated before onDestroy ran does
        // not add a second receiver.
        if (!receiverRegistered) {
        	 notificationReceiver = new ActionReceiver2(NLService.this, 2);
             IntentFilter intentFilter = new IntentFilter();
             intentFilter.addAction("com.meltara.smartnotify.NOTIFICATION_LISTENER");
             ViewUtils.registerReceiverCompat(NLService.this, notificationReceiver, intentFilter);
             receiverRegistered = true;
        }
        
        // The default dialer is looked up so its posts can be treated as calls. If this app is the
        // default dialer, the package is cleared so its own posts are not taken as calls. Any
        // exception leaves it null.
        defaultDialerPackage = null;
        try {
        	TelecomManager telecomManager = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
        	if (telecomManager != null) {
	            defaultDialerPackage = telecomManager.getDefaultDialerPackage();
		        if (defaultDialerPackage != null && defaultDialerPackage.equals(getPackageName())) {
		        	defaultDialerPackage = null;
		        }
	        }
        } catch (Exception e) {}
        
        // Broadcast to SNBroadcastReceiver on every creation, after settings are loaded and the
        // receiver is registered.
        Intent startIntent = new Intent(this, SNBroadcastReceiver.class);
        startIntent.setAction("SMARTNOTIFY.RUNSERVICE");
        sendBroadcast(startIntent);
    }
    
    @Override
    public final void onDestroy() {
    	
        super.onDestroy();
        // Clearing the flag after unregistering lets a later onCreate register again.
        if (receiverRegistered) {
        	unregisterReceiver(notificationReceiver);
            receiverRegistered = false;
        }
    }

    @Override
    public final void onNotificationPosted(StatusBarNotification sbn) {
    	
    	final String packageName = sbn.getPackageName();
    	if (packageName == null) return;
    	
    	// With dialer handling off, dialer and telecom packages fall through to the entry lookup
    	// like any other app.
    	boolean processCall = AppSettings.dialerHandlingEnabled;
    	if (processCall) {
	    	if (packageName.equals("com.android.dialer") || packageName.equals("com.android.phone")) {
	    		callNotificationId = sbn.getId();
	    		callKey = sbn.getKey();
	    		callerPackage = packageName;
	    		return;
	    	}
	    	
	    	if ((defaultDialerPackage != null && packageName.equals(defaultDialerPackage)) || packageName.equals("com.android.server.telecom")) {
	    		callNotificationId = sbn.getId();
	    		callKey = sbn.getKey();
	    		callerPackage = packageName;
	    		return;
	    	}
    	}
    	
    	// Packages with no entry are never displayed. Their key, id and package are kept as the
    	// "other" notification, except for this app's own posts and while a call key is held.
    	AppInfo entry = SNNotificationService.findAppEntry(packageName);
    	if (entry == null) {
			if (!packageName.equals("com.meltara.smartnotify") && callKey == null) {
				otherKey = sbn.getKey();
    			otherNotificationId = sbn.getId();
				otherPackage = packageName;
			}
    		return;
    	}
    	
    	Notification notification = sbn.getNotification();
    	final long notifyTime = System.currentTimeMillis();
    	// Any package name with this app's prefix is skipped, not only the exact package.
    	boolean handle = !packageName.startsWith("com.meltara.smartnotify");
    	
    	if (handle && notification != null) {
    		
    		// Settings are reloaded and the entry looked up again, so the code below uses current
    		// settings and exits if the app was removed from the list.
    		AppSettings.loadSettings(NLService.this, false, true);

        	entry = SNNotificationService.findAppEntry(packageName);
        	if (entry != null) {
        		
	        	// A summary only stores its key in the group holder, which is created when
	        	// findEntry returns none. A non-summary post gets a holder whose text is its own
	        	// key, and that key becomes the bundle ID and history key.
	        	boolean isSummary = (notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0;
	        	final String sbnKey = sbn.getKey();
	        	final int id = sbn.getId();
	        	final String groupKey = notification.getGroup();
	        	StringHolder group = entry.findEntry(groupKey);
	        	if (group == null) {
	        		group = new StringHolder();
	        		entry.addEntry(group, false);
	        	}
	        	
	        	if (isSummary) {
	        		group.text = sbnKey;
	        	}					        	
			    
	        	if (!isSummary) {
             
		        StringHolder holder = entry.findEntry(sbnKey);
		        if (holder == null) {
		        	holder = new StringHolder();
		        	entry.addEntry(holder, false);
		        }
		        holder.text = sbnKey;
            	
            	if (AppSettings.processNotifications) {
        			Notification n = sbn.getNotification();
        			boolean clearable = sbn.isClearable();
        			String key = sbn.getKey();
        			String pkg = sbn.getPackageName();
        			int flags = n.flags;
        			long when = n.when;
        			Parcelable messageParcels[] = n.extras.getParcelableArray("android.messages");
        			Notification.Action[] actions = n.actions;
        			// With no direct actions, the wearable extender's action list is copied into
        			// an array of the same size.
        			if (actions == null || actions.length <= 0) {
        				Notification.WearableExtender wearableExtender = new Notification.WearableExtender(n);
        				List<Notification.Action> wActions = wearableExtender.getActions();
        				if (wActions != null) {
        					actions = new Notification.Action[wActions.size()];
        					int ii = 0;
        					for (Notification.Action act : wActions) {
        						actions[ii] = act;
        						ii++;
        					}
        				}
        			}
        			boolean showWhen = n.extras.getBoolean("android.showWhen", false);
        			// showWhen holds only when the extra is set and the timestamp is positive.
        			showWhen = showWhen && when > 0;
        			boolean colorized = n.extras.getBoolean("android.colorized", false);
        			String sbnGroupKey = sbn.getGroupKey();
        			boolean compactActions = n.extras.getBoolean("android.compactActions", false);
        			int color = n.color;
        			
        			// The title comes first from the title keys, then is overridden by a
        			// conversation title. Without a conversation title, if a self name exists, the
        			// first sender that differs from it is used: self "Me", senders "Me", "Ann"
        			// gives title "Ann".
        			String title = SNNotificationService.getExtraText(n, SNNotificationService.titleExtraKeys, false);
        			if (n.extras != null) {
        				String s = n.extras.getString("android.conversationTitle");
        				if (s == null) {
        					String mce = n.extras.getString("android.selfDisplayName"); // MessagingStyle; messages - Parcelable[] of Bundle
        					if (mce != null) {
        						messageParcels = n.extras.getParcelableArray("android.messages");
        						if (messageParcels != null) {
        							for (final Parcelable p : messageParcels) {
        								Notification.MessagingStyle.Message message = ViewUtils.bundleToMessage((Bundle)p);
        								if (message != null) {
	        								CharSequence sender = message.getSender();
	        								if (sender != null && !sender.equals(mce)) {
	        									s = sender.toString();
	        									break;
	        								}
        								}
        							}
        						}
        					}
        				}
        				
        				if (!ViewUtils.isEmpty(s)) {
        					title = s;
        				}
        			}
        			
        			// Messages are flattened into HTML, one per line with <br>. A bold sender
        			// prefix is added only when the sender changes, starting from the title. With
        			// title "Ann" and messages Ann "hi", Ann "ok", Bob "yo", the result is
        			// "hi<br>ok<br><b>Bob:</b> yo". A sender of one character or none is replaced
        			// by the self name when one exists.
        			String messagesHtml = null;
        			if (n.extras != null) {
        				String self = n.extras.getString("android.selfDisplayName");
        				messageParcels = n.extras.getParcelableArray("android.messages");
        				if (messageParcels != null) {
        					String msgs = "";
        					String same = title;
        					for (final Parcelable p : messageParcels) {
        						Notification.MessagingStyle.Message message = ViewUtils.bundleToMessage((Bundle)p);
        						if (message != null) {
        							CharSequence m = message.getText();
        							CharSequence s = message.getSender();
        							if (s == null) s = "";
        							if (m == null) m = "";
        							
        							if (msgs.length() > 0) msgs += "<br>";
        							if (!s.equals(same)) {
        								same = s.toString();
        								if (s.length() > 1) {
        									s = "<b>" + s + ":</b> ";
        								} else {
        									if (self != null) {
        										s = "<b>" + self + ":</b> ";
        									}
        								}
        								msgs += s;
        							}
        							msgs += m.toString().trim();
        						}
        					}
        					if (!ViewUtils.isEmpty(msgs)) {
        						messagesHtml = msgs.replace("\n", "<br>");
        					}
        				}
        			}
        			
        			// With messages present, text is the plain rendering of the HTML. Otherwise it
        			// is EXTRA_TEXT.
        			CharSequence html = null;
        			String text;
        			if (ViewUtils.isEmpty(messagesHtml)) {
        				text = SNNotificationService.getExtraText(n, new String[] {Notification.EXTRA_TEXT}, true);
        			} else {
        				html = Html.fromHtml(messagesHtml, Html.FROM_HTML_MODE_LEGACY);
        				text = html.toString();
        			}
        			String msg = ViewUtils.nonEmptyDifferent(text, title);
        			String small = null;
        			String num = null;
        			String bigText = null;
            		// Only non-messaging notifications reach this block. It collects inbox lines
            		// (nulls skipped, each trimmed, joined by newlines), sub text, info text and
            		// big text.
            		if (html == null || html.length() == 0) {
        				CharSequence[] texts = n.extras.getCharSequenceArray("android.textLines");
        				String lines = null;
        				if (texts != null && texts.length > 0) {
        					lines = "";
        					for (int ii = 0; ii < texts.length; ii++) {
        						if (texts[ii] == null) continue;
        						if (lines.length() > 0) lines += "\n";
        						lines += texts[ii].toString().trim(); 
        					}
        				}
        				
        				small = ViewUtils.getNotificationText(n, new String[] {Notification.EXTRA_SUB_TEXT});
        				small = ViewUtils.nonEmptyDifferent(small, text);
        				
        				num = ViewUtils.getNotificationText(n, NotificationAccessibilityService.INFO_TEXT_KEYS);
        				num = ViewUtils.nonEmptyDifferent(num, small);
        				// a purely numeric value is dropped
        				if (!ViewUtils.isEmpty(num)) {
        					// For example, "12" parses and is cleared, while "3 new" throws and is
        					// kept.
        					try {
        						Long.parseLong(num);
        						num = null;
        					} catch(Exception e) {
        					}
        				}
        				
        				// Inbox lines replace msg when they begin with text or msg is empty.
        				// Otherwise they are appended after a newline. With text "2 new" and lines
        				// "2 new\nhi", msg becomes the lines.
        				if (lines != null && (lines.startsWith(text) || ViewUtils.isEmpty(msg))) {
        					msg = lines;
        				} else if (lines != null) {
        					msg += "\n" + lines;
        				}
        				
        				bigText = ViewUtils.getNotificationText(n, new String[] {Notification.EXTRA_BIG_TEXT});
        			}
        				
    				// Falls back from EXTRA_PICTURE to the first message with an image/ MIME type,
    				// decoded through the content resolver. The loop stops at that message whether
    				// or not decoding worked.
    				Parcelable pictureParcels[] = n.extras.getParcelableArray("android.messages");
    				Bitmap picture = (Bitmap) n.extras.get(Notification.EXTRA_PICTURE);
    				if (picture == null && pictureParcels != null) {
    					for (final Parcelable p : pictureParcels) {
    						Notification.MessagingStyle.Message message = ViewUtils.bundleToMessage((Bundle)p);
    						if (message != null) {
	    						String dataType = message.getDataMimeType();
	    						if (dataType != null && dataType.startsWith("image/")) {
	    							Uri uri = message.getDataUri();
	    							if (picture == null && uri != null) {
	    								picture = null;
	    			                	try {
	    									InputStream inputStream = getContentResolver().openInputStream(uri);
	    				                    if (inputStream != null) {
	    				                    	picture = BitmapFactory.decodeStream(inputStream);
	    				                    	break;
	    				                    }
	    					            } catch(Exception e) {};
	    							}
	    							break;
	    						}
    						}
		            	}
    				}	
        				
    				int h = sbn.hashCode();
    				
    				if (picture != null) {
    					// A found picture is passed through scaleBitmap with 512 before it goes
    					// into the bundle.
    					picture = ViewUtils.scaleBitmap(picture, 512, false);
    				}
    				
    				if (ViewUtils.isEmpty(msg) && ViewUtils.isEmpty(num) &&  ViewUtils.isEmpty(bigText)) {
    					if (ViewUtils.isEmpty(small)) {
    					}
    				}
    				long pt = sbn.getPostTime();
								        			
					Bitmap largeIcon = n.largeIcon;
    				// The big large-icon extra is preferred over the normal one. Either may be a
    				// Bitmap or an Icon, which the bundle step below handles.
    				Object objectIcon = n.extras.get(Notification.EXTRA_LARGE_ICON_BIG);
    				
    				if (objectIcon == null) {
    					objectIcon = n.extras.get(Notification.EXTRA_LARGE_ICON);
    				}
					
        			PackageManager packageManager = getPackageManager();
					String source = sbn.getPackageName();
		        	String packageLabel = null;
		        	ApplicationInfo info = null;
					try {
						info = packageManager.getApplicationInfo(source, 0);
				    } catch (Exception e) { }
					
				    // The label is taken only when the application is found and enabled. Otherwise
				    // it stays null.
				    if (info != null && info.enabled) {
				    	CharSequence appName = packageManager.getApplicationLabel(info);
		        		if (appName != null) {
		        			packageLabel = appName.toString();
		        		}
				    }
					
		        	int color1 = Color.rgb(100, 100, 100);
		        	int color2 = Color.rgb(100, 100, 100);
		        	
    			    Drawable drImage = ViewUtils.getAppIcon(this, source);
    			    Bitmap packageIcon = null;
    			    
    			    packageIcon = ViewUtils.drawableToBitmap(drImage);
    			    if (packageIcon == null) {
    			    	// The app's own icon resource is used when the source icon can't be turned
    			    	// into a bitmap.
    			    	packageIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
    			    }
    				
    				// Scaling the app icon to 1x1 averages it into one pixel, with alpha forced
    				// opaque. If the channel mean is above 128, color2 darkens each channel by
    				// 128, floored at 0: (200,180,160) has mean 180 and gives (72,52,32).
    				Bitmap bitmap1x1 = packageIcon;
    				if (bitmap1x1 != null) {
    					bitmap1x1 = Bitmap.createScaledBitmap(bitmap1x1, 1, 1, true);
    				}
    				
    				int pixel = 0xff000000 | (bitmap1x1 == null ? color1 : bitmap1x1.getPixel(0, 0));
    				int red = Color.red(pixel);
    				int green = Color.green(pixel);
    				int blue = Color.blue(pixel);
    				int level = (red + green + blue) / 3;
    				if (level > 128) {
    					color2 = Color.rgb(Math.max(red - 128, 0), Math.max(green - 128, 0), Math.max(blue - 128, 0));
    				}
    				
    				// Ongoing notifications only re-add their holder, and indeterminate-progress
    				// ones are skipped. Neither kind is shown.
    				int progress = n.extras.getBoolean("android.progressIndeterminate") ? 1 : 0; 
    				if ((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0) {
        				entry.addEntry(holder, false);
    				} else {
                      if (progress != 0 || progress > 0) {
                	  } else {    			
	        			if (title == null) {
	        				title = entry.name;
	        			}
	        			
	        			// When title (after falling back to the entry name), msg, big text and
	        			// info text are all empty, the notification is removed instead of shown.
	        			boolean remove = ViewUtils.isEmpty(msg) && ViewUtils.isEmpty(bigText) && ViewUtils.isEmpty(title) && ViewUtils.isEmpty(num);
	        			if (remove) {
	        				NotificationAccessibilityService.removeNotification(this, id, sbnKey, false);
	        			} else {
		        			
	        				// Record saved to the database: ID is the sbn key, BIGTEXT falls back
	        				// to msg, TIME is the notification's when and COLOR is its accent
	        				// color.
	        				Bundle bundle = new Bundle();
	        				
	        				bundle.putString("TYPE", "NOTIFICATION");
	        				bundle.putString("ID", holder.text);
	        				bundle.putString("NAME", title);
	        				if (groupKey != null) {
	        					bundle.putString("GROUP", groupKey);
	        				}
	        				bundle.putString("NUMBER", ViewUtils.isEmpty(small) ? null : small);
	        				bundle.putInt("NOTIFICATIONNUMBER", id);
	        				bundle.putString("BIGTEXT", ViewUtils.isEmpty(bigText) ? msg : bigText);
	        				
	        				bundle.putInt("PERSON", -2);
	        				bundle.putLong("TIME", when);
	        				bundle.putInt("COLOR", color);
	        				
	        				if (picture != null) {
	        					bundle.putParcelable("PICTURE", picture);
	        				}
        					
	        				// The icon is chosen in order from these sources. First, a large-icon
	        				// Bitmap. Next, a large-icon Icon, loaded for any type before API 28
	        				// and only bitmap-type from 28. Then, on 28+, the first message Person
	        				// with an icon. Last, the legacy large icon scaled to 196. Exceptions
	        				// while loading leave bmp null.
	        				Object face = objectIcon;
        					Bitmap bmp = null;
        					try {
        				    	if (face instanceof Bitmap) bmp = (Bitmap)face;
        				    	if (bmp == null && face instanceof android.graphics.drawable.Icon) {
        				    		android.graphics.drawable.Icon icon = ((android.graphics.drawable.Icon)face);
        				    		if (Build.VERSION.SDK_INT < 28 || NotificationApiHelper.getIconType(icon) == Icon.TYPE_BITMAP) {
        				    		   Drawable d = icon.loadDrawable(this);
        				    		   bmp = ViewUtils.drawableToBitmap(d);
        				    		}
    					       	}
        				    } catch (Exception e) {}
        					
        					if (bmp == null) {
    				    		if (Build.VERSION.SDK_INT >= 28 && pictureParcels != null) {
    			            		for (int i = 0; i < pictureParcels.length; i++) {
    			            			Notification.MessagingStyle.Message message = ViewUtils.bundleToMessage((Bundle) pictureParcels[i]);
    			            			if (message.getExtras() != null) {
    			            				Person person = NotificationApiHelper.getPerson(message);
    			            				if (person != null) {
    			    				    		android.graphics.drawable.Icon icon = NotificationApiHelper.getPersonIcon(person);
    			    				    		if (icon != null) {
    			    					    		Drawable d = icon.loadDrawable(this);
    			    					    		bmp = ViewUtils.drawableToBitmap(d);
    			    					    		break;
    			    					    	}
    			            				}
    			            			}
    			            		}
    				    		}
        					} 
        					
            				if (bmp == null && largeIcon != null) {
            					bmp = ViewUtils.scaleBitmap(largeIcon, 196, true);
            				} 
	        				if (bmp != null) {
	        					bundle.putParcelable("BITMAP", bmp);
	        				}
        					
	        				// shown unless the screen is already on and screen-state handling applies
	        				boolean doWakeUp = AppSettings.ignoreScreenState;							
							// Wake-up is also forced when wake-on-notify is off or quiet mode is
							// on. Only when wake-on-notify is on and quiet mode is off does an
							// already lit screen suppress the alert.
							if (!doWakeUp) {
								if (AppSettings.wakeOnNotify && !AppSettings.quietMode) {
									PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
									boolean isScreenOn = pm != null && pm.isScreenOn();
									doWakeUp = !isScreenOn;							        	        
								} else {
									doWakeUp = true;
								}
							}
							
	        				if (AppSettings.wakeLockEnabled) {      						
								PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
								PowerManager.WakeLock wl = pm.newWakeLock(
							        PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
							        PowerManager.ACQUIRE_CAUSES_WAKEUP |
							        PowerManager.ON_AFTER_RELEASE, "MyWakeLock");
							    // The timeout releases the lock after ten seconds without an
							    // explicit release.
							    wl.acquire(10000);
	        				} 
	        				
	        				if (doWakeUp) {
	        					// Nothing is shown or stored while BackgroundService reports its
	        					// overlay as shown.
	        					if (!BackgroundService.overlayShown) {
	        						
	        						// The color is the notification's LED color when
	        						// FLAG_SHOW_LIGHTS is set, otherwise the configured default.
	        						// Per-app extras with bit 0x40000 and a color other than -1
	        						// replace it with an entry of ledcolorvalues, but only when
	        						// the index is in range.
	        						color = notification.ledARGB;
    								boolean flagShowLights = (notification.flags & Notification.FLAG_SHOW_LIGHTS) != 0;
    								if (!flagShowLights) {
    									color = AppSettings.notificationColor;
    								}
	        						
        							ContactExtras settings = AppSettings.accessExtras(packageName, null, 1, 2);
        							// Flag bit 0x100000 adds a calendar event titled "title (app
        							// label)" that starts and ends at the time the post was
        							// handled.
        							if (settings != null && (settings.flags & 0x100000L) != 0) {
	            						String displayText = title;
	            						displayText += " (" + packageLabel + ")";
	            						
    									AppSettings.addCalendarEvent(getContentResolver(), displayText, msg, notifyTime, notifyTime);
        							}
	        						
	        						if (settings != null) {
	        							if ((settings.flags & 0x40000L) != 0 && settings.color != -1) {
	        								String colorStrings[] = getResources().getStringArray(R.array.ledcolorvalues);
	        								if (colorStrings != null && settings.color >= 0 && colorStrings.length > settings.color) {
	        									color = Color.parseColor(colorStrings[settings.color]);
	        								}
	        							} else {
	        								// Extras without the color bit are dropped, so
	        								// showNotification receives null settings.
	        								settings = null;
	        							}
	        						}
	        						
	        						AppSettings.showNotification(this, null, small, title, msg, bigText, null, color, true, null, -1, 5, settings, null, false, null);        								
	        						
	        						// The database is opened and closed around this single write.
	        						ReminderDatabase db22 = new ReminderDatabase(this);
	        						db22.open();
	        						db22.saveBundle(bundle);
	        						db22.close();
	        						
			        				NotificationHistory history = NotificationHistory.instance;
			        				// History is keyed by the sbn key, the same value stored as
			        				// the bundle ID.
			        				history.entries.put(holder.text, notification);
			        				
			        				ViewUtils.showPopup(this, null, null, false);
	        					}
	        				}
	        			}
                	  }
    				}
            	}
	        	}
        	}
    	}
    }

    @Override
	public final void onNotificationRemoved(StatusBarNotification sbn) {
    	
    	if (sbn == null) return;
    	String packageName = sbn.getPackageName();
    	// Removing one of this app's own notifications clears the last text unless it is set to
    	// persist, and nothing else happens.
    	boolean self = "com.meltara.smartnotify".equals(packageName);
    	if (self) {
        	if (!AppSettings.persistLastText) {
        		AppSettings.lastNotificationText = null;
        	}
        	return;
    	}

    	boolean processCall = false;
    	if (packageName != null) {
    		processCall = packageName.equals("com.android.dialer") || packageName.equals("com.android.phone") || packageName.equals("com.android.server.telecom");
    		if (!processCall) {
    			processCall = defaultDialerPackage != null && packageName.equals(defaultDialerPackage);
    		}
    		if (!processCall && otherPackage != null) {
    			processCall = packageName.equals(otherPackage);
    		}
    		// A removal from a dialer, telecom or default dialer package, or from the recorded
    		// other package, resets call and other state only while dialer handling is on and a
    		// call is pending. In that case it is not forwarded, and callerPackage keeps the
    		// removing package.
    		if (processCall && AppSettings.dialerHandlingEnabled && callPending) {
	    		callNotificationId = -1;
	    		callKey = null;
	    		callerPackage = packageName;
	    		
	    		otherNotificationId = -1;
	    		otherKey = null;
	    		otherPackage = null;
	    		
	    		callPending = false;
    			
    			return;
    		}
    	}
    	
    	AppInfo entry = SNNotificationService.findAppEntry(packageName);
    	if (entry != null) {
    		StringHolder holder = entry.findEntry(sbn.getKey());
    	}

    	// Other removals are forwarded with true, whereas empty posts above are removed with
    	// false.
    	NotificationAccessibilityService.removeNotification(this, sbn.getId(), sbn.getKey(), true);
    }

    @Override
    public final void onListenerConnected() {}

    @Override
    public final void onListenerDisconnected() {}
}

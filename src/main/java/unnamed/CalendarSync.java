package unnamed;

import com.zenratix.client.Visto;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Date;

/**
 * <p>The <code>CalendarSync</code> singleton class applies calendar sync
 * commands (Add, Update, Delete, Ack) to the event store and builds the
 * XML commands that send local event changes back.</p>
 */
public final class CalendarSync {
	
    private static CalendarSync instance = null;
    /**
     * Set once, on the first getInstance() call, and shared by every use of this class.
     */
    private static EventStore store;

    private ByteArrayInputStream inputStream = null;
    private String cmdId = null;
    private int recordId = 0;

    static {
        // Runs Visto.getInstance() once, when this class is loaded and before any CalendarSync
        // exists.
        Visto.getInstance();
    }
    
    /**
     * Private so that getInstance() is the only way to get an instance.
     */
    private CalendarSync() {}

    /**
     * If the folder lookup throws AlertException, the instance is still created and store is left
     * unset.
     */
    public static CalendarSync getInstance() {
        if (instance == null) {
            try {
            	Folder folder = Folder.getRoot();
            	store = (EventStore)folder.findChildByKind(9);
            } catch (AlertException ae) {}
            instance = new CalendarSync();
        }
        return instance;
    }

    /**
     * Process a calendar sync command. Never throws; an Ack with the
     * resulting status code is sent unless the message is itself an Ack.
     * @param message the message
     */
    public void processMessage(byte[] message) {

        // Stays 200 unless a branch below reports 201 or 401, or an exception maps to 415 or 500.
        int statusCode = 200;
        // Stays null if reading fails before the root tag. "Ack".equals(null) is false, so an Ack
        // is still sent for an unreadable message.
        String verb = null;

        try {
        	// Cleared first so that an Ack for a message that fails early does not carry the
        	// previous message's command id.
        	cmdId = null;
        
			// skip the 4 byte header at the front of the data
			inputStream = new ByteArrayInputStream(message, 4, message.length-4);
	        
			// create and open the reader ...
	        XmlReader reader = new XmlReader();
	        // A null message throws here and ends as status 500 with a null command id.
	        reader.setInput(new InputStreamReader(inputStream, "UTF-8"));
			reader.next();						
            // The root tag name picks the branch below: Add, Update, Delete or Ack. Any other name
            // changes nothing and is acknowledged with 200.
            verb = reader.name;
        	
            // Parse the common Add/Update/Delete header
            SyncHeader header = SyncParser.parseHeader(reader);
            
            // Keep the command id
            cmdId = header.name;
            
            // Current record Id
            recordId = header.id;
            
            // Check for existing record
            Snapshot existing = CalendarSync.store.findById(recordId);
            
            // The lookup runs for every command, including Ack, before the branch is chosen.
            if ("Add".equals(verb)) {
                // If the record exists, report status 201
                if (existing != null) {
                    statusCode = 201;
                // Otherwise create the new record
                } else {
                    // -1 tells applyEvent to build a new EventData instead of loading one.
                    applyEvent(-1, reader);
                }
            } else if ("Update".equals(verb)) {
                // If the record doesn't exist, report status 401
                if (existing == null) {
                    statusCode = 401;
                // Otherwise update the existing record
                } else {
                    // existing.payloadId is passed as the index that applyEvent and the store use to
                    // load the record.
                    applyEvent(existing.payloadId, reader);
                }
            } else if ("Delete".equals(verb)) {
                // If the record exists, delete it
            	if (existing != null) {
            		deleteEvent(existing.payloadId);
            	// Otherwise report status 201
                } else {
                	statusCode = 201;
                }
            } else if ("Ack".equals(verb)) {                
                // The request this Ack answers is completed before its status code is read.
                SyncEngine.completeRequest(cmdId);                            	
            	// If the Ack carries code 415, turn off calendar channel 4
            	if (parseStatusCode(reader) == 415) {
            		SyncEngine.setChannelActive((byte) 4, false);
            	}
            }
            
            // This reset only happens when processing succeeds. After an exception, inputStream
            // and recordId keep their values.
            inputStream = null;            
            recordId = -1;
            // Cleared only on success. It is set again only by error 904 below.
            PimStore.calendarBusy = false;
        } catch (AlertException ae) {
            // Error 904 becomes status 415 and marks the calendar busy. Every other failure
            // becomes 500.
            if (ae.errorCode == 904) {
            	statusCode = 415;
            	PimStore.calendarBusy = true;
            } else {
            	statusCode =  500;
            }
        } catch (Exception e) {
            statusCode =  500;
        }
        
        // Send the Ack
        if (!"Ack".equals(verb)) {
        	// Incoming Acks are never acknowledged. Every other command gets an Ack on channel 4.
        	SyncEngine.sendAck((byte) 4, cmdId, statusCode);
        }
    } 
    
    /**
     * Create or update a PIM calendar event.
     */
    private void applyEvent(int index, XmlReader reader) throws Exception {
        
        EventData data = null;
        int code;
        String tag = null;
        String value = null;
        
        // Load the existing record or create a new one...
        if (index != -1) {
            // An existing record is loaded and only the tags present in the command overwrite its
            // fields. Absent tags keep their stored values.
            data = store.exportRecord(index);
        } else {
            data = new EventData();
            // A new record takes its id from the command header.
            data.id = recordId;
        }
        
        // Token types: 1 end of document, 2 start tag, 3 end tag, 4 text
        code = reader.eventType;
        // Reads until end of document or the closing Add or Update tag, whichever comes first.
        while (code != 1) {
        	                    
	        if (code == 2) {         
                // The text token that follows is assigned to the most recent start tag.
                tag = reader.name;
                if (tag.equals("Repeat")) {
                	// The whole Repeat element is handed to SyncParser.parseRepeat.
                	data.repeat = SyncParser.parseRepeat(reader);
                }
            } else if (code == 4) {
            	value = reader.getText();
                if ("StartDate".equals(tag)) {
                	// Date text is trimmed before parsing, so surrounding whitespace is allowed.
                	data.startDate = Util.parseDateToMillis(value.trim());
                } else if ("EndDate".equals(tag)) {
                	data.endDate = Util.parseDateToMillis(value.trim());
                } else if ("Location".equals(tag)) {
                	data.location = value;
                } else if ("Subject".equals(tag)) {
                	data.summary = value;
                } else if ("Description".equals(tag)) {
                	data.note = value;
                } else if ("AllDayEvent".equals(tag)) {
                    // An AllDayEvent value is read but changes nothing in the record.
                    if ("true".equals(value)) {
                    	// All day events are not handled
                    }
                } else if ("Alarm".equals(tag)) {
                    if ("".equals(value)) {
                    	// An empty Alarm becomes -1, which buildEventXml writes back as <Alarm/>.
                    	data.alarm = -1;
                    } else {
                        // An unparsable Alarm is ignored and the alarm keeps its previous value.
                        try { data.alarm = Integer.parseInt(value); } catch (Exception e) {}
                    }
                } else if ("Sensitivity".equals(tag)) {
                    if ("".equals(value)) {
                    	// Sensitivity falls back to 0 when it is empty or not a number.
                    	data.sensitivity = 0;
                    } else {
                        try {
                        	data.sensitivity = Integer.parseInt(value);
                        } catch (Exception e) {
                        	data.sensitivity = 0;
                        }
                    }
                }
                else if ("Exception".equals(tag))
                {
                    // An Exception date is kept only if a Repeat has already been read for this
                    // record. Otherwise it is dropped after the console message.
                    RepeatInfo repeatInfo = data.repeat;
                    if (repeatInfo != null) {
						repeatInfo.addExceptionDate(Util.parseDateToMillis(value.trim()));
					} else {
						System.out.println(" -- CalendarAdapter :: add()  Error parsing XML : Except Dates");
					}
                }             	
            } else if (code == 3) {	            	
            	String endTag = reader.name;
                if ("Add".equals(endTag) || "Update".equals(endTag)) {
                    // Stops at the closing Add or Update so that no tokens after the command are
                    // read.
                    break;
                } 
                // Cleared so that text after any other closing tag is not assigned to the element
                // that just closed.
                tag = "";
	        }    
            // Get the next token ...
            code = reader.next();
		}
        
        // Store the new event or update the existing one
        if (index == -1) {
        	store.store(data);
        } else {
        	store.update(data);
        }
    }
    
    /**
     * Delete a PIM calendar event.
     *
     * @param index <code>int</code> the record index.
     * @throws Exception
     */
    private static void deleteEvent(int index) throws Exception {
        // The record is loaded by index first because delete takes the EventData, not the index.
        EventData event = store.exportRecord(index);
        store.delete(event);                        
    }
         
    /**
     * Build an Add, Delete, Orphan or Update command
     */
    public byte[] buildRequest(SyncRequest record, Object item, String id) {
    	
		// record.command picks the command: 0 Add, 1 Update, 2 Delete, 3 Orphan. Any other value
		// returns null.
		EventData event = (EventData)item;
        try {
	        switch (record.command) {
			case 0:
				if (null == event) {
					 // A missing item is loaded from the store using record.payloadId as the index.
					 event = store.exportRecord(record.payloadId);
				}
				return buildEventXml(id, "Add", event);
							
			case 1:
				if (null == event) {
					 event = store.exportRecord(record.payloadId);
				}
				return buildEventXml(id, "Update", event);

			case 2:
				// Delete and Orphan send only record.itemId as the Id and no event body.
				return buildCommandXml(id, "Delete", record.itemId);
				
			case 3:
				return buildCommandXml(id, "Orphan", record.itemId);
			}
		} catch (AlertException ae) {}

		return null;
    }
    
    /**
     * Build an Add or Update command
     */
    private static byte[] buildEventXml(String id, String type, EventData event) {
        
    	// Event must not be null
    	if (event == null) return null;
    	
        StringBuffer buffer = new StringBuffer();
        
        // Every command starts with SyncEngine.versionPrefix.
        buffer.append(SyncEngine.versionPrefix);
        
        buffer.append('<');
        buffer.append(type);
        buffer.append(" CmdId=\"");
        buffer.append(id);        
        buffer.append("\" Id=\"");
        buffer.append(event.id);
        buffer.append("\">");
        
        if (PimStore.eventStartSupported) {
	        buffer.append("<StartDate>");
	        buffer.append(Util.toIsoString(new Date(event.startDate)));
	        buffer.append("</StartDate>");
        }
        
        if (PimStore.eventEndSupported) {
	        buffer.append("<EndDate>");
	        buffer.append(Util.toIsoString(new Date(event.endDate)));
	        buffer.append("</EndDate>");
        }

        if (PimStore.eventSummarySupported) {
	        buffer.append("<Subject>");
	        buffer.append(escapeXml(event.summary));
	        buffer.append("</Subject>");
        }
        
        if (PimStore.eventLocationSupported) {
	        buffer.append("<Location>");
	        buffer.append(escapeXml(event.location));
	        buffer.append("</Location>");
        }
        
        if (PimStore.eventNoteSupported) {
	        buffer.append("<Description>");
	        buffer.append(escapeXml(event.note));
	        buffer.append("</Description>");
        }
        
        if (PimStore.eventAlarmSupported) {
	        // A negative alarm is written as an empty element, matching how applyEvent reads an
	        // empty Alarm back as -1.
	        if (event.alarm < 0) {
	        	buffer.append("<Alarm/>");
	        } else {
	        	buffer.append("<Alarm>");
	        	buffer.append(event.alarm);
	        	buffer.append("</Alarm>");
	        }
        }
                
        if (PimStore.eventClassSupported) {
	        buffer.append("<Sensitivity>");
	        buffer.append(String.valueOf(event.sensitivity));
	        buffer.append("</Sensitivity>");
        }
        
        RepeatInfo repeatInfo = event.repeat;
        if (repeatInfo != null) {
        	buffer.append("<Repeat Type=\"");
	        buffer.append(repeatInfo.type);
	        buffer.append("\">");
            // An until of -1 means the repeat has no end, so Until is left out.
            if (repeatInfo.until != -1)
            {
                buffer.append("<Until>");
     	        buffer.append(Util.toIsoString(new Date(repeatInfo.until)));
                buffer.append("</Until>");
            }
            buffer.append("<Interval>");
            buffer.append(String.valueOf(repeatInfo.interval));
            buffer.append("</Interval>");
            // Every repeat is sent with Wkst 1 and a +0000 time zone offset.
            buffer.append("<Wkst>1</Wkst>");
	        buffer.append("<Tzone><Offset>+0000</Offset></Tzone>");
            RepeatPattern[] patterns = repeatInfo.getPatterns();
            // The first pattern is read before the type is checked, so every repeat, even Daily,
            // needs at least one pattern.
            RepeatPattern pattern = patterns[0];
            if (repeatInfo.type.equals("Daily")) {
            	// Daily repeats carry no <On> element
            } else if (repeatInfo.type.equals("Weekly")) {
                buffer.append("<On>" +
                              "<Day>" + pattern.getWeekdayMask() + "</Day>" +
                              "</On>");
            } else if (repeatInfo.type.equals("MonthlyByDate")) {
                buffer.append("<On>" +
                              "<Date>" + pattern.dayOfMonth + "</Date>" +
                              "</On>");
            } else if (repeatInfo.type.equals("MonthlyByDay")) {
                buffer.append("<On>");
                buffer.append("<Day>" + pattern.getWeekdayMask() + "</Day>");
                buffer.append("<Pos>" + pattern.getWeekOrdinal() + "</Pos>");
                buffer.append("</On>");
            } else if (repeatInfo.type.equals("YearlyByDate")) {
                buffer.append("<On>");
                buffer.append("<Date>" + pattern.dayOfMonth + "</Date>");
                buffer.append("<Month>" + pattern.getMonthMask() + "</Month>");
                buffer.append("</On>");
            } else if (repeatInfo.type.equals("YearlyByDay")) {
                buffer.append("<On>");
                buffer.append("<Day>" + pattern.getWeekdayMask() + "</Day>");
                buffer.append("<Pos>" + pattern.getWeekOrdinal() + "</Pos>");
                buffer.append("<Month>" + pattern.getMonthMask() + "</Month>");
                buffer.append("</On>");
	        }
            buffer.append("</Repeat>");

            // Exception dates are written only when a repeat exists, after </Repeat>. applyEvent
            // likewise needs the Repeat first.
            long[] dates = repeatInfo.getExceptionDates();
            if (dates.length > 0) {
                for (int i = 0; i < dates.length; i++) {
			        buffer.append("<Exception>");
			        buffer.append(Util.toIsoString(new Date(dates[i])));
			        buffer.append("</Exception>");
		        }
	        } 
        }
        
        
        buffer.append("</");
        buffer.append(type);
        buffer.append(">");        	           
        
        byte[] body = null;
        
        try {
        	// If UTF-8 encoding is unsupported, the method returns null.
        	body = buffer.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException uee) {};
        
        return body;
    }

    /**
     * Build a Delete or Orphan command
     */
    private static byte[] buildCommandXml(String id, String type, int index) throws AlertException {
        
        // Builds a self-closing element. For example, id "7", type Delete and index 12 give
        // versionPrefix followed by <Delete CmdId="7" Id="12" />.
        StringBuffer output = new StringBuffer(64);
        
        output.append(SyncEngine.versionPrefix);
        
        output.append('<');
        output.append(type);        
        output.append(" CmdId=\"");
        output.append(id);
        output.append("\" Id=\"");
        output.append(index);
        output.append("\" />");                
        
        byte[] body = null;
        
        try {
        	body = output.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException uee) {};
        
        return body;
    }

	
	/**
	 * Parse the status code from an Ack response
	 * 
	 * @param reader the reader positioned inside the Ack
	 * @return the value of the Code element, or -1 if there is none
	 * @throws Exception 
	 */
	private static int parseStatusCode(XmlReader reader) throws Exception {
		
		String parent = null;
        String tag = null;
        
        // Token types: 1 end of document, 2 start tag, 3 end tag, 4 text
        int code = reader.eventType;
        while (code != 1) {   
                    
            if (code == 2) 
            {
                // parent tracks the latest start tag, and tag collects its text.
                parent = reader.name;
                // Reset on every start tag so that an element with no text does not reuse the text
                // of an earlier one.
                tag = "";
            } 
            else if (code == 3)
            {
            	if (parent.equals(reader.name)) {
                    if ("Code".equals(parent)) {
                    	// Non-numeric Code text throws NumberFormatException. processMessage turns
                    	// this into 500, but since the message is an Ack, nothing is sent.
                    	return Integer.parseInt(tag);
                    }
                } 
            	else if ("Ack".equals(reader.name)) {
                    // Reaching the end of the Ack without a Code element means there is no status.
                    return -1;
                }
            } 
            else if (code == 4) 
            {
            	tag = reader.getText();
            }
            
            // Get the next token ...
            code = reader.next();
        }
        return -1;
	}

	/**
	 * Escapes the characters with a special meaning in XML text (as SyncHandler does for mail), so
	 * an '&' or '<' in a subject, location or description keeps the command well-formed.
	 */
	static String escapeXml(String text) {
		StringBuffer escaped = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '&') {
				escaped.append("&amp;");
			} else if (c == '<') {
				escaped.append("&lt;");
			} else if (c == '>') {
				escaped.append("&gt;");
			} else if (c == '"') {
				escaped.append("&quot;");
			} else {
				escaped.append(c);
			}
		}
		return escaped.toString();
	}
}

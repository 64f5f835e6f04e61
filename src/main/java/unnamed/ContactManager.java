/*
 * Maps ContactRecord values onto JSR 75 PIM Contact items and back, using the contact list,
 * capability flags and size limits inherited from PimStore. createContact and updateContact push a
 * record through applyFields and then commit it. readFields and readNames pull values back into a
 * record, and contactChecksum turns what readFields reads into a fixed text layout hashed with
 * Crc32. findByUid, hasEmailAddress and findContact search the shared contactList; the last two
 * open it themselves and close it afterwards, depending on keepOpen and manageList. The name
 * slots, address slots and attribute masks written by applyFields are exactly the ones readFields
 * reads, so the two must change together.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.pim.Contact;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.UnsupportedFieldException;

/**
 * Instances come only from getInstance, and keepOpen is static, so setting it changes list
 * handling for every caller of hasEmailAddress and findContact.
 */
final public class ContactManager extends PimStore {

    /**
     * Created lazily by getInstance; the initialized flag, not a null test on this field, decides
     * whether creation has happened.
     */
    private static ContactManager instance = null;
    private static boolean initialized = false;

    /**
     * When true, hasEmailAddress and findContact leave the contact list open after searching instead of
     * closing it in their finally blocks.
     */
    public static boolean keepOpen = false;

    /**
     * Private so that the only instance is the one handed out by getInstance.
     */
    private ContactManager() {
        // do nothing
    }

    /**
     * The first call creates the instance and sets initialized; every later call returns that same
     * object without building another.
     */
    public static ContactManager getInstance() {
        if (!initialized) {
            instance = new ContactManager();
            initialized = true;
        }

        return instance;
    }

    /**
     * Length limit passed to truncate for the title and address parts in contactChecksum.
     */
    private static int MAX_LENGTH = 30;

    /**
     * Adds the record as a new contact and returns { uid, checksum }, with the checksum as a
     * decimal string of contactChecksum's result.
     */
    public String[] createContact(ContactRecord crec) throws AlertException {
        // The record is applied with replace false, so every non-empty value is added rather than
        // overwritten, and any overflow flags are set on crec for the caller to inspect. The
        // contact is committed before the uid is read, because a JSR 75 store assigns the item's
        // UID when it is committed.
        Contact contact = null;
        // parts[0] receives the uid and parts[1] the checksum as decimal text; a Crc32 result held
        // in an int can be negative, e.g. -123 becomes "-123".
        String[] parts = new String[2];
        parts[0] = "";
        parts[1] = "";

        try {
            contact = newContact();
            applyFields(contact, crec, false);
            contact.commit();

            // we have a new record, get the uid and export the vcard.
            parts[0] = getUid(contact);
            // The checksum comes from the committed contact through contactChecksum, the same
            // route updateContact uses, so values from creation and from update are comparable.
            parts[1] = String.valueOf(contactChecksum(contact));
            return parts;
        } catch (PIMException e) {
            throw new AlertException(901, e.getMessage());
        } catch (Exception e) {
            throw new AlertException(901, e.getMessage());
        } // catch
    }

    /**
     * Returns the contact whose UID equals uid exactly, or null. A template contact carrying only
     * the UID is used to ask contactList for candidates. The method does not open or close the
     * list itself, so it works on whatever contactList refers to at the time.
     */
    public Contact findByUid(String uid) throws AlertException {
        Contact foundContact = null;
        Contact contact = null;
        Enumeration items = null;

        try {
            contact = newContact();
            contact.addString(Contact.UID, 0, uid);

            items = contactList.items(contact);
            while (items.hasMoreElements()) {
                contact = (Contact) items.nextElement();
                // Template matching on a string field can also return items whose UID merely
                // contains the value, so each candidate is compared exactly and the first equal
                // one is kept.
                if (getUid(contact).equals(uid)) {
                    foundContact = contact;
                    break;
                }
            }
            // Stays null when the search returned nothing or no candidate's UID was equal.
            return foundContact;
        } catch (PIMException e) {
            throw new AlertException(901, e.getMessage());
        } catch (Exception e) {
            throw new AlertException(901, e.getMessage());
        } // catch
    }

    /**
     * Returns true when some valid contact found by a search for address has an e-mail address
     * equal to address. The list is opened here and closed afterwards unless keepOpen is set.
     */
    public boolean hasEmailAddress(String address) throws AlertException {
        Contact contact = null;
        Enumeration matches = null;
        String em1 = null;
        String em2 = null;
        String em3 = null;

        // Addresses are compared in lower case, as in findContact.
        address = address.toLowerCase();

        // search for all contacts with a matching address
        try {
            // The list is opened here, so callers need not open it first; the finally block below
            // is the matching close.
            openContactList();
            // items(String) is a broad text search across the contacts' fields, so the loop below
            // narrows the hits to an exact e-mail comparison.
            matches = contactList.items(address);
            ContactRecord crec = null;
            while (matches.hasMoreElements()) {
                contact = (Contact) matches.nextElement();

                // read in all the names in this contact
                crec = new ContactRecord();
                // readNames fills only the given, last and display names and the e-mails, which is
                // all the validity check and the comparison below use.
                readNames(crec, contact);

                // skip records that are not valid
                if (!crec.isValid()) {
                    // A contact whose record fails isValid is skipped even if one of its e-mails
                    // would have matched.
                    continue;
                }

                if (Util.isEmpty(crec.email1) == false) {
                    em1 = crec.email1.toLowerCase();
                }

                if (Util.isEmpty(crec.email2) == false) {
                    em2 = crec.email2.toLowerCase();
                }

                if (Util.isEmpty(crec.email3) == false) {
                    em3 = crec.email3.toLowerCase();
                }

                // Both sides are lower-cased, so the case of an address does not matter.
                if (em1 != null) {
                    if (em1.equals(address)) {
                        return true;
                    }
                }
                if (em2 != null) {
                    if (em2.equals(address)) {
                        return true;
                    }
                }
                if (em3 != null) {
                    if (em3.equals(address)) {
                        return true;
                    }
                }
            } // while
        } catch (PIMException e) {
            throw new AlertException(901, e.getMessage());
        } catch (Exception e) {
            throw new AlertException(901, e.getMessage());
        } finally {
            // Runs on every exit: the early return of true, the normal end and a thrown
            // AlertException alike. The list is therefore closed on every path unless keepOpen is
            // set.
            if (keepOpen == false) {
                closeContactList();
            }

        }

        // Reached when no valid candidate had an equal e-mail, including when the search returned
        // no items.
        return false;
    }

    /**
     * Looks the contact up by uid and removes it. An unknown uid is a no-op and throws nothing.
     * Like findByUid, it uses contactList as it stands, without opening or closing it.
     */
    public void deleteContact(String uid) throws AlertException {
        Contact contact = null;

        try {
            contact = findByUid(uid);
            if (contact != null) {
                // The removal goes straight through contactList; no commit call is made here.
                contactList.removeContact(contact);
            }
        } catch (Exception e) {
            throw new AlertException(901, e.getMessage());
        } // catch
    }

    /**
     * Maps null and "" to "" and trims everything else, so name and address fields read back are
     * never null, e.g. "  Main St " becomes "Main St".
     */
    private static String trimToEmpty(String in) {
        if (in == null || in.length() == 0) {
            return "";
        }

        return (in.trim());
    }

    /**
     * Reads value 0 of the UID field. A contact with no UID value makes getString throw, as JSR 75
     * defines for an invalid index.
     */
    public static String getUid(Contact contact) {
        return contact.getString(Contact.UID, 0);
    }

    /**
     * Updates the contact with the given uid from the record and returns the
     * checksum of the updated contact, or 0 if no such contact exists.
     * 
     * @param uid
     * @param crec
     * @throws AlertException
     */
    public int updateContact(String uid, ContactRecord crec)
            throws AlertException {
        // Stays 0 when findByUid returns null, in which case nothing is written.
        int checksum = 0;
        Contact contact = null;

        try {
            contact = findByUid(uid);
            if (contact != null) {
                // With replace true, values the contact already has are overwritten in place, and
                // only the kinds it lacks are added, still subject to the max counts.
                applyFields(contact, crec, true);
                contact.commit();

                // get the checksum of the updated record
                checksum = contactChecksum(findByUid(uid));
            }
        } catch (PIMException e) {
            throw new AlertException(901, e.getMessage());
        } catch (Exception e) {
            throw new AlertException(901, e.getMessage());
        } // catch

        return checksum;
    }

    /**
     * Writes the non-empty fields of the record to the contact. If replace is
     * set, existing values are overwritten, otherwise values are added. Values
     * that no longer fit on the contact are flagged as overflowed on the
     * record.
     * 
     * @param contact
     * @param crec
     * @param replace
     * @throws AlertException
     */
    private void applyFields(Contact contact, ContactRecord crec,
            boolean replace) throws AlertException {
        // A null contact returns at once and leaves the record's overflow flags untouched.
        if (contact == null) {
            return;
        }

        try {
            // A birthday of -1 means there is none to write. When replacing an existing value,
            // value 0 is overwritten; otherwise the date is added.
            if (crec.birthday != -1 && birthdaySupported) {
                if (replace && contact.countValues(Contact.BIRTHDAY) != 0) {
                    contact.setDate(Contact.BIRTHDAY, 0, 0, crec.birthday);
                } else {
                    contact.addDate(Contact.BIRTHDAY, 0, crec.birthday);
                }
            }

            // Single-valued fields follow one rule: skip when the value is empty or the field is
            // unsupported, overwrite value 0 when replacing and a value exists, and add otherwise.
            // An empty record field therefore never clears a stored value.
            if (Util.isEmpty(crec.org) == false && orgSupported) {
                if (replace && contact.countValues(Contact.ORG) != 0) {
                    contact.setString(Contact.ORG, 0, 0, crec.org);
                } else {
                    contact.addString(Contact.ORG, 0, crec.org);
                }
            }

            if (Util.isEmpty(crec.title) == false && titleSupported) {
                if (replace && contact.countValues(Contact.TITLE) != 0) {
                    contact.setString(Contact.TITLE, 0, 0, crec.title);
                } else {
                    contact.addString(Contact.TITLE, 0, crec.title);
                }
            }

            // ---------------------------------
            // emails
            if (emailSupported) {
                // email1
                if (Util.isEmpty(crec.email1) == false) {
                    // E-mails are matched by position: email1 replaces value 0, email2 value 1 and
                    // email3 value 2. When that position does not exist yet, or replace is false,
                    // the value is appended only while the count is below maxEmails; otherwise the
                    // record's overflow flag is set. Example: maxEmails 2, no stored e-mails and
                    // three record e-mails give email1 and email2 added and email3Overflow set to
                    // true.
                    if (replace && contact.countValues(Contact.EMAIL) > 0) {
                        contact.setString(Contact.EMAIL, 0, 0, crec.email1);
                    } else {
                        if (contact.countValues(Contact.EMAIL) < maxEmails) {
                            contact.addString(Contact.EMAIL, 0, crec.email1);
                        } else {
                            crec.email1Overflow = true;
                        }
                    }
                } // if

                // email2
                if (Util.isEmpty(crec.email2) == false) {
                    // In replace mode with only one stored e-mail, email2 is appended and so lands
                    // at position 1, the position readFields maps back to email2.
                    if (replace && contact.countValues(Contact.EMAIL) > 1) {
                        contact.setString(Contact.EMAIL, 1, 0, crec.email2);
                    } else {
                        if (contact.countValues(Contact.EMAIL) < maxEmails) {
                            contact.addString(Contact.EMAIL, 0, crec.email2);
                        } else {
                            crec.email2Overflow = true;
                        }
                    }
                } // if

                // email3
                if (Util.isEmpty(crec.email3) == false) {
                    if (replace && contact.countValues(Contact.EMAIL) > 2) {
                        contact.setString(Contact.EMAIL, 2, 0, crec.email3);
                    } else {
                        if (contact.countValues(Contact.EMAIL) < maxEmails) {
                            contact.addString(Contact.EMAIL, 0, crec.email3);
                        } else {
                            crec.email3Overflow = true;
                        }
                    }
                } // if
            } // emailSupported
            // end emails
            // #################################

            // ---------------------------------
            // telephone
            if (telSupported) {

                // tel0
                if (Util.isEmpty(crec.tel0) == false) {
                    // digitsOnly strips formatting before storing, so the number readFields
                    // returns can differ in text from the one supplied, e.g. "(12) 34" is stored
                    // as "1234".
                    String formattedTel0 = digitsOnly(crec.tel0);

                    // tel0 is stored under ATTR_OTHER when otherTelSupported is set and under
                    // ATTR_NONE otherwise. readFields maps both back to tel0.
                    if (otherTelSupported) {
                        // A telIndex of -1 means no value with this attribute was found and sends
                        // even replace mode to the add path. That path is capped by maxTels,
                        // counted over all TEL values together.
                        int telIndex = findAttributeIndex(contact,
                                Contact.TEL, Contact.ATTR_OTHER);
                        if (replace && (telIndex != -1)) {
                            contact.setString(Contact.TEL, telIndex,
                                    Contact.ATTR_OTHER, formattedTel0);
                        } else {
                            if (contact.countValues(Contact.TEL) < maxTels) {
                                contact.addString(Contact.TEL,
                                        Contact.ATTR_OTHER, formattedTel0);
                            } else {
                                crec.tel0Overflow = true;
                            }
                        }
                    } else {
                        int telIndex = findAttributeIndex(contact,
                                Contact.TEL, Contact.ATTR_NONE);
                        if (replace && (telIndex != -1)) {
                            contact.setString(Contact.TEL, telIndex,
                                    Contact.ATTR_NONE, formattedTel0);
                        } else {
                            if (contact.countValues(Contact.TEL) < maxTels) {
                                contact.addString(Contact.TEL,
                                        Contact.ATTR_NONE, formattedTel0);
                            } else {
                                crec.tel0Overflow = true;
                            }
                        }
                    }// else
                } // if

                // tel16
                if (Util.isEmpty(crec.tel16) == false
                        && tel16Supported) {
                    // Every other phone kind repeats the tel0 pattern with its own attribute mask.
                    // The masks used here must match the cases in readFields' switch, or a number
                    // that is written will not come back into the same record field.
                    String formattedTel16 = digitsOnly(crec.tel16);

                    int telIndex = findAttributeIndex(contact, Contact.TEL,
                            Contact.ATTR_MOBILE);
                    if (replace && (telIndex != -1)) {
                        contact.setString(Contact.TEL, telIndex,
                                Contact.ATTR_MOBILE, formattedTel16);
                    } else {
                        if (contact.countValues(Contact.TEL) < maxTels) {
                            contact.addString(Contact.TEL, Contact.ATTR_MOBILE,
                                    formattedTel16);
                        } else {
                            crec.tel16Overflow = true;
                        }
                    }
                } // if

                // tel512
                if (Util.isEmpty(crec.tel512) == false
                        && tel512Supported) {
                    // The maxTels count is shared, so the kinds written earlier win once the limit
                    // is reached. Example: maxTels 2 on a new contact with tel0, tel16 and tel512
                    // all set stores the first two and sets tel512Overflow.
                    String formattedTel512 = digitsOnly(crec.tel512);

                    int telIndex = findAttributeIndex(contact, Contact.TEL,
                            Contact.ATTR_WORK);
                    if (replace && (telIndex != -1)) {
                        contact.setString(Contact.TEL, telIndex,
                                Contact.ATTR_WORK, formattedTel512);
                    } else {
                        if (contact.countValues(Contact.TEL) < maxTels) {
                            contact.addString(Contact.TEL, Contact.ATTR_WORK,
                                    formattedTel512);
                        } else {
                            crec.tel512Overflow = true;
                        }
                    }
                } // if

                // tel8
                if (Util.isEmpty(crec.tel8) == false && tel8Supported) {
                    String formattedTel8 = digitsOnly(crec.tel8);

                    int telIndex = findAttributeIndex(contact, Contact.TEL,
                            Contact.ATTR_HOME);
                    if (replace && (telIndex != -1)) {
                        contact.setString(Contact.TEL, telIndex,
                                Contact.ATTR_HOME, formattedTel8);
                    } else {
                        if (contact.countValues(Contact.TEL) < maxTels) {
                            contact.addString(Contact.TEL, Contact.ATTR_HOME,
                                    formattedTel8);
                        } else {
                            crec.tel8Overflow = true;
                        }
                    }
                } // if

                // tel4
                if (Util.isEmpty(crec.tel4) == false && tel4Supported) {
                    String formattedTel4 = digitsOnly(crec.tel4);

                    int telIndex = findAttributeIndex(contact, Contact.TEL,
                            Contact.ATTR_FAX);
                    if (replace && (telIndex != -1)) {
                        contact.setString(Contact.TEL, telIndex,
                                Contact.ATTR_FAX, formattedTel4);
                    } else {
                        if (contact.countValues(Contact.TEL) < maxTels) {
                            contact.addString(Contact.TEL,
                                    Contact.ATTR_FAX, formattedTel4);
                        } else {
                            crec.tel4Overflow = true;
                        }
                    }
                } // if

                // tel528
                if (Util.isEmpty(crec.tel528) == false
                        && tel528Supported) {
                    String formattedTel528 = digitsOnly(crec.tel528);

                    // Combined masks are bitwise ORs of attributes. readFields compares the whole
                    // attribute value, so a stored WORK|MOBILE number maps to tel528 and not to
                    // tel512 or tel16.
                    int telIndex = findAttributeIndex(contact, Contact.TEL,
                            Contact.ATTR_WORK | Contact.ATTR_MOBILE);
                    if (replace && (telIndex != -1)) {
                        contact.setString(Contact.TEL, telIndex,
                                Contact.ATTR_WORK | Contact.ATTR_MOBILE,
                                formattedTel528);
                    } else {
                        if (contact.countValues(Contact.TEL) < maxTels) {
                            contact.addString(Contact.TEL, Contact.ATTR_WORK
                                    | Contact.ATTR_MOBILE, formattedTel528);
                        } else {
                            crec.tel528Overflow = true;
                        }
                    }
                } // if

                // tel516
                if (Util.isEmpty(crec.tel516) == false
                        && tel516Supported) {
                    String formattedTel516 = digitsOnly(crec.tel516);

                    int telIndex = findAttributeIndex(contact, Contact.TEL,
                            Contact.ATTR_WORK | Contact.ATTR_FAX);
                    if (replace && (telIndex != -1)) {
                        contact.setString(Contact.TEL, telIndex,
                                Contact.ATTR_WORK | Contact.ATTR_FAX,
                                formattedTel516);
                    } else {
                        if (contact.countValues(Contact.TEL) < maxTels) {
                            contact.addString(Contact.TEL, Contact.ATTR_WORK
                                    | Contact.ATTR_FAX, formattedTel516);
                        } else {
                            crec.tel516Overflow = true;
                        }
                    }
                } // if

                // tel24
                if (Util.isEmpty(crec.tel24) == false && tel24Supported) {
                    String formattedTel24 = digitsOnly(crec.tel24);

                    int telIndex = findAttributeIndex(contact, Contact.TEL,
                            Contact.ATTR_MOBILE | Contact.ATTR_HOME);
                    if (replace && (telIndex != -1)) {
                        contact.setString(Contact.TEL, telIndex,
                                Contact.ATTR_MOBILE | Contact.ATTR_HOME,
                                formattedTel24);
                    } else {
                        if (contact.countValues(Contact.TEL) < maxTels) {
                            contact.addString(Contact.TEL, Contact.ATTR_MOBILE
                                    | Contact.ATTR_HOME, formattedTel24);
                        } else {
                            crec.tel24Overflow = true;
                        }
                    }
                } // if

                // tel12
                if (Util.isEmpty(crec.tel12) == false && tel12Supported) {
                    String formattedTel12 = digitsOnly(crec.tel12);

                    int telIndex = findAttributeIndex(contact, Contact.TEL,
                            Contact.ATTR_HOME | Contact.ATTR_FAX);
                    if (replace && (telIndex != -1)) {
                        contact.setString(Contact.TEL, telIndex,
                                Contact.ATTR_HOME | Contact.ATTR_FAX,
                                formattedTel12);
                    } else {
                        if (contact.countValues(Contact.TEL) < maxTels) {
                            contact.addString(Contact.TEL, Contact.ATTR_HOME
                                    | Contact.ATTR_FAX, formattedTel12);
                        } else {
                            crec.tel12Overflow = true;
                        }
                    }
                } // if

                // tel544
                if (Util.isEmpty(crec.tel544) == false
                        && tel544Supported) {
                    String formattedTel544 = digitsOnly(crec.tel544);

                    int telIndex = findAttributeIndex(contact, Contact.TEL,
                            Contact.ATTR_WORK | Contact.ATTR_OTHER);
                    if (replace && (telIndex != -1)) {
                        contact.setString(Contact.TEL, telIndex,
                                Contact.ATTR_WORK | Contact.ATTR_OTHER,
                                formattedTel544);
                    } else {
                        if (contact.countValues(Contact.TEL) < maxTels) {
                            contact.addString(Contact.TEL, Contact.ATTR_WORK
                                    | Contact.ATTR_OTHER, formattedTel544);
                        } else {
                            crec.tel544Overflow = true;
                        }
                    }
                } // if

                // tel40
                if (Util.isEmpty(crec.tel40) == false && tel40Supported) {
                    String formattedTel40 = digitsOnly(crec.tel40);

                    int telIndex = findAttributeIndex(contact, Contact.TEL,
                            Contact.ATTR_OTHER | Contact.ATTR_HOME);
                    if (replace && (telIndex != -1)) {
                        contact.setString(Contact.TEL, telIndex,
                                Contact.ATTR_OTHER | Contact.ATTR_HOME,
                                formattedTel40);
                    } else {
                        if (contact.countValues(Contact.TEL) < maxTels) {
                            contact.addString(Contact.TEL, Contact.ATTR_OTHER
                                    | Contact.ATTR_HOME, formattedTel40);
                        } else {
                            crec.tel40Overflow = true;
                        }
                    }
                } // if

                // tel64
                if (Util.isEmpty(crec.tel64) == false && tel64Supported) {
                    String formattedTel64 = digitsOnly(crec.tel64);

                    int telIndex = findAttributeIndex(contact, Contact.TEL,
                            Contact.ATTR_PAGER);
                    if (replace && (telIndex != -1)) {
                        contact.setString(Contact.TEL, telIndex,
                                Contact.ATTR_PAGER, formattedTel64);
                    } else {
                        if (contact.countValues(Contact.TEL) < maxTels) {
                            contact.addString(Contact.TEL,
                                    Contact.ATTR_PAGER, formattedTel64);
                        } else {
                            crec.tel64Overflow = true;
                        }
                    }
                } // if
            } // telSupported
            // end telephone
            // #################################

            // ---------------------------------
            // note
            if (Util.isEmpty(crec.note) == false && noteSupported) {
                // Same overwrite-or-add rule as org and title: only value 0 is ever replaced.
                if (replace && contact.countValues(Contact.NOTE) != 0) {
                    contact.setString(Contact.NOTE, 0, 0, crec.note);
                } else {
                    contact.addString(Contact.NOTE, 0, crec.note);
                }
            }

            // ---------------------------------
            // urls
            if (urlSupported) {
                int urlIndex;

                // url1
                if (Util.isEmpty(crec.url1) == false) {
                    // URLs are located by attribute like phones and share the maxUrls cap. url1
                    // uses ATTR_NONE, url3 ATTR_WORK and url2 ATTR_HOME, matching readFields.
                    // Because url2 is written last, it is the first to overflow when the cap is
                    // reached.
                    urlIndex = findAttributeIndex(contact, Contact.URL,
                            Contact.ATTR_NONE);
                    if (replace && (urlIndex != -1)) {
                        contact.setString(Contact.URL, urlIndex,
                                Contact.ATTR_NONE, crec.url1);
                    } else {
                        if (contact.countValues(Contact.URL) < maxUrls) {
                            contact.addString(Contact.URL, Contact.ATTR_NONE,
                                    crec.url1);
                        } else {
                            crec.url1Overflow = true;
                        }
                    }
                } // if

                // url3 (work)
                if (Util.isEmpty(crec.url3) == false && url3Supported) {
                    urlIndex = findAttributeIndex(contact, Contact.URL,
                            Contact.ATTR_WORK);
                    if (replace && (urlIndex != -1)) {
                        contact.setString(Contact.URL, urlIndex,
                                Contact.ATTR_WORK, crec.url3);
                    } else {
                        if (contact.countValues(Contact.URL) < maxUrls) {
                            contact.addString(Contact.URL, Contact.ATTR_WORK,
                                    crec.url3);
                        } else {
                            crec.url3Overflow = true;
                        }
                    }
                } // if

                // url2 (home)
                if (Util.isEmpty(crec.url2) == false && url2Supported) {
                    urlIndex = findAttributeIndex(contact, Contact.URL,
                            Contact.ATTR_HOME);
                    if (replace && (urlIndex != -1)) {
                        contact.setString(Contact.URL, urlIndex,
                                Contact.ATTR_HOME, crec.url2);
                    } else {
                        if (contact.countValues(Contact.URL) < maxUrls) {
                            contact.addString(Contact.URL, Contact.ATTR_HOME,
                                    crec.url2);
                        } else {
                            crec.url2Overflow = true;
                        }
                    }
                } // if
            } // urlSupported
            // end urls
            // #################################

            // ---------------------------------
            // full name
            if (!Util.isEmpty(crec.displayName) && fullNameSupported) {
                // When fullNameSupported is false, displayName is not stored at all, and readNames
                // later rebuilds a display name from the given and last names.
                if (replace && contact.countValues(Contact.FORMATTED_NAME) != 0) {
                    contact.setString(Contact.FORMATTED_NAME, 0, 0,
                            crec.displayName);
                } else {
                    contact.addString(Contact.FORMATTED_NAME, 0,
                            crec.displayName);
                }
            }

            // ---------------------------------
            // name array
            boolean fnEmpty = Util.isEmpty(crec.familyName);
            // The NAME array is written only if at least one name part is non-empty; slots for
            // parts that are empty or unsupported stay null. The slots used are lastName 0,
            // givenName 1, additionalName 2, familyName 3 and suffixName 4, the same ones
            // readFields reads. A slot past nameArraySize throws, and the error ends up as an
            // AlertException.
            boolean gnEmpty = Util.isEmpty(crec.givenName);
            boolean anEmpty = Util.isEmpty(crec.additionalName);
            boolean lnEmpty = Util.isEmpty(crec.lastName);
            boolean snEmpty = Util.isEmpty(crec.suffixName);

            if (fnEmpty == false || gnEmpty == false || anEmpty == false
                    || lnEmpty == false || snEmpty == false) {
                String[] nameArray = new String[nameArraySize];
                if (fnEmpty == false && familyNameSupported) {
                    nameArray[3] = crec.familyName;
                }

                if (gnEmpty == false && givenNameSupported) {
                    nameArray[1] = crec.givenName;
                }

                if (lnEmpty == false && lastNameSupported) {
                    nameArray[0] = crec.lastName;
                }

                if (anEmpty == false && additionalNameSupported) {
                    nameArray[2] = crec.additionalName;
                }

                if (snEmpty == false && suffixNameSupported) {
                    nameArray[4] = crec.suffixName;
                }

                // Replacing overwrites the whole array at value 0, so a part left empty in the
                // record is written as null, unlike single fields where an empty value leaves the
                // stored one alone.
                if (replace && contact.countValues(Contact.NAME) != 0) {
                    contact.setStringArray(Contact.NAME, 0, 0, nameArray);
                } else {
                    contact.addStringArray(Contact.NAME, 0, nameArray);
                }
            }

            // ---------------------------------
            if (addressSupported) {
                // work address
                if (workAddressSupported) {
                    // Each address kind puts record parts 1 to 5 into array slots 2 to 6, checking
                    // every slot against the array length so a shorter platform array simply drops
                    // the later parts. Example: with addressArraySize 5, parts 4 and 5 are not
                    // stored. Work addresses are stored under ATTR_NONE, home under ATTR_HOME and
                    // business under ATTR_WORK, which is how readFields tells them apart.
                    boolean empty1 = Util.isEmpty(crec.workAddr1);
                    boolean empty2 = Util.isEmpty(crec.workAddr2);
                    boolean empty3 = Util.isEmpty(crec.workAddr3);
                    boolean empty4 = Util.isEmpty(crec.workAddr4);
                    boolean empty5 = Util.isEmpty(crec.workAddr5);
                    if (empty1 == false || empty2 == false || empty3 == false
                            || empty4 == false || empty5 == false) {
                        String[] addressArray = new String[addressArraySize];
                        if (empty1 == false
                                && 2 < addressArray.length) {
                            addressArray[2] = crec.workAddr1;
                        }

                        if (empty2 == false
                                && 3 < addressArray.length) {
                            addressArray[3] = crec.workAddr2;
                        }

                        if (empty3 == false
                                && 4 < addressArray.length) {
                            addressArray[4] = crec.workAddr3;
                        }

                        if (empty4 == false
                                && 5 < addressArray.length) {
                            addressArray[5] = crec.workAddr4;
                        }

                        if (empty5 == false
                                && 6 < addressArray.length) {
                            addressArray[6] = crec.workAddr5;
                        }

                        int addrIndex = findAttributeIndex(contact,
                                Contact.ADDR, Contact.ATTR_NONE);
                        if (replace && (addrIndex != -1)) {
                            contact.setStringArray(Contact.ADDR, addrIndex,
                                    Contact.ATTR_NONE, addressArray);
                        } else {
                            // All three address kinds share maxAddresses, checked in the order
                            // work, home, business. With maxAddresses 1 on a new contact that has
                            // both work and home parts, the work address is added and
                            // homeAddrOverflow is set.
                            if (contact.countValues(Contact.ADDR) < maxAddresses) {
                                contact.addStringArray(Contact.ADDR,
                                        Contact.ATTR_NONE, addressArray);
                            } else {
                                crec.workAddrOverflow = true;
                            }
                        }
                    } // if
                } // workAddressSupported

                // home address
                if (homeAddressSupported) {
                    boolean empty1 = Util.isEmpty(crec.homeAddr1);
                    boolean empty2 = Util.isEmpty(crec.homeAddr2);
                    boolean empty3 = Util.isEmpty(crec.homeAddr3);
                    boolean empty4 = Util.isEmpty(crec.homeAddr4);
                    boolean empty5 = Util.isEmpty(crec.homeAddr5);
                    if (empty1 == false || empty2 == false || empty3 == false
                            || empty4 == false || empty5 == false) {
                        String[] addressArray = new String[addressArraySize];
                        if (empty1 == false
                                && 2 < addressArray.length) {
                            addressArray[2] = crec.homeAddr1;
                        }

                        if (empty2 == false
                                && 3 < addressArray.length) {
                            addressArray[3] = crec.homeAddr2;
                        }

                        if (empty3 == false
                                && 4 < addressArray.length) {
                            addressArray[4] = crec.homeAddr3;
                        }

                        if (empty4 == false
                                && 5 < addressArray.length) {
                            addressArray[5] = crec.homeAddr4;
                        }

                        if (empty5 == false
                                && 6 < addressArray.length) {
                            addressArray[6] = crec.homeAddr5;
                        }

                        int addrIndex = findAttributeIndex(contact,
                                Contact.ADDR, Contact.ATTR_HOME);
                        if (replace && (addrIndex != -1)) {
                            contact.setStringArray(Contact.ADDR, addrIndex,
                                    Contact.ATTR_HOME, addressArray);
                        } else {
                            if (contact.countValues(Contact.ADDR) < maxAddresses) {
                                contact.addStringArray(Contact.ADDR,
                                        Contact.ATTR_HOME, addressArray);
                            } else {
                                crec.homeAddrOverflow = true;
                            }
                        }
                    } // if
                } // homeAddressSupported

                // business address
                if (busAddressSupported) {
                    boolean empty1 = Util.isEmpty(crec.busAddr1);
                    boolean empty2 = Util.isEmpty(crec.busAddr2);
                    boolean empty3 = Util.isEmpty(crec.busAddr3);
                    boolean empty4 = Util.isEmpty(crec.busAddr4);
                    boolean empty5 = Util.isEmpty(crec.busAddr5);
                    if (empty1 == false || empty2 == false || empty3 == false
                            || empty4 == false || empty5 == false) {
                        String[] addressArray = new String[addressArraySize];
                        if (empty1 == false
                                && 2 < addressArray.length) {
                            addressArray[2] = crec.busAddr1;
                        }

                        if (empty2 == false
                                && 3 < addressArray.length) {
                            addressArray[3] = crec.busAddr2;
                        }

                        if (empty3 == false
                                && 4 < addressArray.length) {
                            addressArray[4] = crec.busAddr3;
                        }

                        if (empty4 == false
                                && 5 < addressArray.length) {
                            addressArray[5] = crec.busAddr4;
                        }

                        if (empty5 == false
                                && 6 < addressArray.length) {
                            addressArray[6] = crec.busAddr5;
                        }

                        int addrIndex = findAttributeIndex(contact,
                                Contact.ADDR, Contact.ATTR_WORK);
                        if (replace && (addrIndex != -1)) {
                            contact.setStringArray(Contact.ADDR, addrIndex,
                                    Contact.ATTR_WORK, addressArray);
                        } else {
                            if (contact.countValues(Contact.ADDR) < maxAddresses) {
                                contact.addStringArray(Contact.ADDR,
                                        Contact.ATTR_WORK, addressArray);
                            } else {
                                crec.busAddrOverflow = true;
                            }
                        }
                    } // if
                } // busAddressSupported
            } // addresses
            // end addresses
            // #################################
        } catch (UnsupportedFieldException e) {
            // Unsupported fields and any other error become code 901. applyFields never commits,
            // and its callers commit only after it returns normally, so a failure here leaves the
            // partly filled contact uncommitted.
            throw new AlertException(901, e.getMessage());
        } catch (Exception e) {
            throw new AlertException(901, e.getMessage());
        } // catch
    }

    /**
     * Fills the record from every supported field that has a stored value. Record fields with no
     * matching stored value keep whatever they held before, and a null contact leaves the record
     * untouched. Name and address parts go through trimToEmpty; phones, e-mails and URLs are
     * copied as stored.
     */
    public void readFields(ContactRecord crec, Contact contact)
            throws AlertException {
        if (contact == null) {
            return;
        }

        String[] nameArray = null;
        String[] addressArray = null;
        // Shared by the URL, phone and address loops; each loop sets it before reading it.
        int fieldAttr = 0;
        try {

            // ---------------------------------
            // emails
            if (emailSupported) {
                if (contact.countValues(Contact.EMAIL) > 0) {
                    int emCount = contact.countValues(Contact.EMAIL);
                    // Only the first maxEmails values are read, and positions past 2 are ignored,
                    // so at most three e-mails come back, in stored order.
                    if (emCount > maxEmails)
                        emCount = maxEmails;

                    for (int i = 0; i < emCount; i++) {
                        String email = contact.getString(Contact.EMAIL, i);
                        switch (i) {
                        case 0:
                            crec.email1 = email;
                            break;
                        case 1:
                            crec.email2 = email;
                            break;
                        case 2:
                            crec.email3 = email;
                            break;
                        default:
                            // just ignore extra emails
                            break;
                        } // switch()
                    } // for
                }
            } // emails
            // end emails
            // #################################

            // ---------------------------------
            // bday
            if (birthdaySupported) {
                if (contact.countValues(Contact.BIRTHDAY) > 0) {
                    crec.birthday = contact.getDate(Contact.BIRTHDAY, 0);
                }
            }

            if (orgSupported) {
                if (contact.countValues(Contact.ORG) > 0) {
                    crec.org = contact.getString(Contact.ORG, 0);
                }
            }

            if (titleSupported) {
                if (contact.countValues(Contact.TITLE) > 0) {
                    crec.title = contact.getString(Contact.TITLE, 0);
                }
            }

            // ---------------------------------
            // note
            if (noteSupported) {
                if (contact.countValues(Contact.NOTE) > 0) {
                    crec.note = contact.getString(Contact.NOTE, 0);
                }
            }

            // ---------------------------------
            // urls
            if (urlSupported) {
                if (contact.countValues(Contact.URL) > 0) {
                    int urlCount = contact.countValues(Contact.URL);
                    String url;
                    for (int i = 0; i < urlCount; i++) {
                        url = contact.getString(Contact.URL, i);
                        // URLs are mapped by their exact attribute value. A URL with any other
                        // combination is dropped, and when two URLs share an attribute the later
                        // one wins.
                        fieldAttr = contact.getAttributes(Contact.URL, i);
                        switch (fieldAttr) {
                        case Contact.ATTR_NONE: // url1
                            crec.url1 = url;
                            break;
                        case Contact.ATTR_WORK: // url3
                            crec.url3 = url;
                            break;
                        case Contact.ATTR_HOME: // url2
                            crec.url2 = url;
                            break;
                        default:
                            // just ignore other values
                            break;
                        }
                    } // for
                }
            } // url
            // end urls
            // #################################

            // ---------------------------------
            // full name
            if (fullNameSupported) {
                if (contact.countValues(Contact.FORMATTED_NAME) > 0) {
                    crec.displayName = contact.getString(
                            Contact.FORMATTED_NAME, 0);
                }
            }

            if (nameArraySupported) {
                if (contact.countValues(Contact.NAME) > 0) {
                    nameArray = contact.getStringArray(Contact.NAME, 0);

                    // Each slot is read only when the list reports that array element as
                    // supported; the slot numbers mirror applyFields, and null entries become "".
                    if (contactList
                            .isSupportedArrayElement(Contact.NAME, 3)) {
                        crec.familyName = trimToEmpty(nameArray[3]);
                    }

                    if (contactList
                            .isSupportedArrayElement(Contact.NAME, 2)) {
                        crec.additionalName = trimToEmpty(nameArray[2]);
                    }

                    if (contactList
                            .isSupportedArrayElement(Contact.NAME, 4)) {
                        crec.suffixName = trimToEmpty(nameArray[4]);
                    }

                    if (contactList
                            .isSupportedArrayElement(Contact.NAME, 1)) {
                        crec.givenName = trimToEmpty(nameArray[1]);
                    }

                    if (contactList
                            .isSupportedArrayElement(Contact.NAME, 0)) {
                        crec.lastName = trimToEmpty(nameArray[0]);
                    }
                }
            } // name array
            // end name array
            // #################################

            // ---------------------------------
            // telephone
            if (telSupported) {
                // Every TEL value is scanned, whatever the per-kind flags that gate writing in
                // applyFields say.
                int fieldCount = contact.countValues(Contact.TEL);
                String telValue;
                for (int fieldIndex = 0; fieldIndex < fieldCount; fieldIndex++) {
                    telValue = contact.getString(Contact.TEL, fieldIndex);
                    fieldAttr = contact.getAttributes(Contact.TEL, fieldIndex);

                    // The switch compares the full attribute value, so each combination fills one
                    // field. ATTR_NONE and ATTR_OTHER both give tel0, and MOBILE with or without
                    // PREFERRED gives tel16. A later value with the same attribute overwrites an
                    // earlier one, and combinations not listed are ignored.
                    switch (fieldAttr) {
                    case Contact.ATTR_NONE: // tel0 (default)
                    case Contact.ATTR_OTHER:
                        crec.tel0 = telValue;
                        break;
                    case Contact.ATTR_FAX: // tel4
                        crec.tel4 = telValue;
                        break;
                    case Contact.ATTR_HOME: // tel8
                        crec.tel8 = telValue;
                        break;
                    case Contact.ATTR_HOME | Contact.ATTR_FAX: // tel12
                        crec.tel12 = telValue;
                        break;
                    case Contact.ATTR_MOBILE: // tel16
                    case Contact.ATTR_MOBILE | Contact.ATTR_PREFERRED:
                        crec.tel16 = telValue;
                        break;
                    case Contact.ATTR_MOBILE | Contact.ATTR_HOME: // tel24
                        crec.tel24 = telValue;
                        break;
                    case Contact.ATTR_OTHER | Contact.ATTR_HOME: // tel40
                        crec.tel40 = telValue;
                        break;
                    case Contact.ATTR_PAGER: // tel64
                        crec.tel64 = telValue;
                        break;
                    case Contact.ATTR_WORK: // tel512
                        crec.tel512 = telValue;
                        break;
                    case Contact.ATTR_WORK | Contact.ATTR_FAX: // tel516
                        crec.tel516 = telValue;
                        break;
                    case Contact.ATTR_WORK | Contact.ATTR_MOBILE: // tel528
                        crec.tel528 = telValue;
                        break;
                    case Contact.ATTR_WORK | Contact.ATTR_OTHER: // tel544
                        crec.tel544 = telValue;
                        break;
                    default:
                        // other attributes are ignored
                    } // switch ()
                } // for
            } // telephone
            // end telephone
            // #################################

            // ---------------------------------
            // addresses
            if (addressSupported) {
                if (contact.countValues(Contact.ADDR) > 0) {
                    int addrCount = contact.countValues(Contact.ADDR);
                    // Every ADDR value is examined; maxAddresses limits only writing, not reading.
                    for (int i = 0; i < addrCount; i++) {
                        fieldAttr = contact.getAttributes(Contact.ADDR, i);

                        // ATTR_NONE fills the work fields, while home and business test single
                        // bits, so one address flagged both HOME and WORK fills both sets. Arrays
                        // shorter than 7 leave the later parts as they were, e.g. a length of 5
                        // sets parts 1 to 3 only.
                        if ((fieldAttr == Contact.ATTR_NONE)) {
                            addressArray = contact.getStringArray(Contact.ADDR, i);

                            if (addressArray.length >= 3) {
                                crec.workAddr1 = trimToEmpty(addressArray[2]);
                            }

                            if (addressArray.length >= 4) {
                                crec.workAddr2 = trimToEmpty(addressArray[3]);
                            }

                            if (addressArray.length >= 5) {
                                crec.workAddr3 = trimToEmpty(addressArray[4]);
                            }

                            if (addressArray.length >= 6) {
                                crec.workAddr4 = trimToEmpty(addressArray[5]);
                            }

                            if (addressArray.length >= 7) {
                                crec.workAddr5 = trimToEmpty(addressArray[6]);
                            }
                        } // work address

                        if ((fieldAttr & Contact.ATTR_HOME) == Contact.ATTR_HOME) {
                            addressArray = contact.getStringArray(Contact.ADDR, i);
                            if (addressArray.length >= 3) {
                                crec.homeAddr1 = trimToEmpty(addressArray[2]);
                            }

                            if (addressArray.length >= 4) {
                                crec.homeAddr2 = trimToEmpty(addressArray[3]);
                            }

                            if (addressArray.length >= 5) {
                                crec.homeAddr3 = trimToEmpty(addressArray[4]);
                            }

                            if (addressArray.length >= 6) {
                                crec.homeAddr4 = trimToEmpty(addressArray[5]);
                            }

                            if (addressArray.length >= 7) {
                                crec.homeAddr5 = trimToEmpty(addressArray[6]);
                            }
                        } // home address

                        if ((fieldAttr & Contact.ATTR_WORK) == Contact.ATTR_WORK) {
                            addressArray = contact.getStringArray(Contact.ADDR, i);
                            if (addressArray.length >= 3) {
                                crec.busAddr1 = trimToEmpty(addressArray[2]);
                            }

                            if (addressArray.length >= 4) {
                                crec.busAddr2 = trimToEmpty(addressArray[3]);
                            }

                            if (addressArray.length >= 5) {
                                crec.busAddr3 = trimToEmpty(addressArray[4]);
                            }

                            if (addressArray.length >= 6) {
                                crec.busAddr4 = trimToEmpty(addressArray[5]);
                            }

                            if (addressArray.length >= 7) {
                                crec.busAddr5 = trimToEmpty(addressArray[6]);
                            }
                        } // business address
                    } // for
                }
            } // addresses
            // end addresses
            // #################################
        } catch (Exception e) {
            throw new AlertException(901, e.getMessage());
        } // catch
    }

    /**
     * Reads the names and e-mail addresses of the contact into the record.
     * 
     * @param crec
     * @param contact
     * @throws AlertException
     */
    private void readNames(ContactRecord crec, Contact contact)
            throws AlertException {
        if (contact == null) {
            return;
        }

        String[] nameArray = null;
        try {
            // names
            if (nameArraySupported) {
                if (contact.countValues(Contact.NAME) > 0) {
                    nameArray = contact.getStringArray(Contact.NAME, 0);
                    if (contactList
                            .isSupportedArrayElement(Contact.NAME, 1)) {
                        crec.givenName = trimToEmpty(nameArray[1]);
                    }

                    if (contactList
                            .isSupportedArrayElement(Contact.NAME, 0)) {
                        crec.lastName = trimToEmpty(nameArray[0]);
                    }
                }
            } // name

            // Without a stored formatted name, the display name is rebuilt as the given name, a
            // space and then the last name: "G" and "L" give "G L", and an empty given name gives
            // just "L". givenName must be non-null at this point, whether it was set above or was
            // already in the record.
            if (fullNameSupported
                    && contact.countValues(Contact.FORMATTED_NAME) > 0) {
                crec.displayName = contact.getString(
                        Contact.FORMATTED_NAME, 0);
            } else {
                // build the display name from the given and last names
                crec.displayName = "";
                if (crec.givenName.length() > 0) {
                    crec.displayName = crec.givenName + " ";
                }

                crec.displayName += crec.lastName;
            }

            if (emailSupported) {
                if (contact.countValues(Contact.EMAIL) > 0) {
                    // The same e-mail reading as readFields, so search comparisons see email1 to
                    // email3 in stored order, limited by maxEmails.
                    int emCount = contact.countValues(Contact.EMAIL);
                    if (emCount > maxEmails)
                        emCount = maxEmails;

                    for (int i = 0; i < emCount; i++) {
                        String email = contact.getString(Contact.EMAIL, i);
                        switch (i) {
                        case 0:
                            crec.email1 = email;
                            break;
                        case 1:
                            crec.email2 = email;
                            break;
                        case 2:
                            crec.email3 = email;
                            break;
                        default:
                            // just ignore extra emails
                            break;
                        } // switch()
                    } // for
                }
            } // emails
        } // try
        catch (Exception e) {
            throw new AlertException(901, e.getMessage());
        } // catch
    }

    /**
     * Null or empty input, and strings shorter than maxLength, come back unchanged. Any other
     * string is cut by substring to maxLength - 1 characters, e.g. a 40-character title with
     * maxLength 30 keeps its first 29.
     */
    private static String truncate(String in, int maxLength) {
        if (Util.isEmpty(in) || (in.length() < maxLength)) {
            return in;
        }
        return in.substring(0, maxLength - 1);
    }

    /**
     * Reads the full record with readFields, writes it as fixed labelled lines and hashes that
     * text with Crc32; a null contact gives 0. Only values that reach this text affect the result.
     * Any change to labels, separators, field order, truncation or lower-casing changes the
     * checksum of every contact, so values computed before and after such a change would not
     * match.
     */
    public int contactChecksum(Contact contact) throws AlertException {

        if (contact != null) {
            StringBuffer vcard = new StringBuffer();
            ContactRecord crec = new ContactRecord();

            readFields(crec, contact);

            // With familyName, additionalName and suffixName empty, givenName "G" and lastName
            // "L", the line is "NAME:;G L;;;;". lastName follows without a space when givenName is
            // blank.
            vcard.append("NAME:");
            vcard.append(crec.familyName).append(";");
            vcard.append(crec.givenName.trim());
            if (Util.isBlankOrNull(crec.lastName.trim()) == false) {
                if (Util.isBlankOrNull(crec.givenName)) {
                    vcard.append(crec.lastName);
                } else {
                    vcard.append(" ").append(crec.lastName);
                }
            }

            vcard.append(";").append(crec.additionalName).append(";");
            vcard.append(crec.suffixName).append(";;").append("\n");

            vcard.append("EMAIL:").append(crec.email1).append(";");
            vcard.append(crec.email2).append(";");
            vcard.append(crec.email3).append(";;").append("\n");

            vcard.append("ORG:").append(crec.org).append("\n");
            // The title and all address parts are cut by truncate, and address parts 2 to 5 are
            // also lower-cased. Differences that lie only past the cut, or only in the case of
            // those parts, therefore leave the checksum unchanged.
            vcard.append("TITLE:").append(truncate(crec.title, MAX_LENGTH)).append("\n");

            // Phones are written in this fixed order, which differs from the order applyFields
            // writes them; this order is part of the checksum.
            vcard.append("TEL:").append(crec.tel0).append(";");
            vcard.append(crec.tel512).append(";");
            vcard.append(crec.tel544).append(";");
            vcard.append(crec.tel8).append(";");
            vcard.append(crec.tel40).append(";");
            vcard.append(crec.tel16).append(";");
            vcard.append(crec.tel528).append(";");
            vcard.append(crec.tel24).append(";");
            vcard.append(crec.tel4).append(";");
            vcard.append(crec.tel516).append(";");
            vcard.append(crec.tel12).append(";");
            vcard.append(crec.tel64).append(";;").append("\n");

            vcard.append("ADDRESS:").append(truncate(crec.workAddr1, MAX_LENGTH)).append(";");
            vcard.append(truncate(crec.workAddr2, MAX_LENGTH).toLowerCase()).append(";");
            vcard.append(truncate(crec.workAddr3, MAX_LENGTH).toLowerCase()).append(";");
            vcard.append(truncate(crec.workAddr4, MAX_LENGTH).toLowerCase()).append(";");
            vcard.append(truncate(crec.workAddr5, MAX_LENGTH).toLowerCase()).append(";;").append("\n");

            vcard.append("ADDRESS_BUS:").append(truncate(crec.busAddr1, MAX_LENGTH)).append(";");
            vcard.append(truncate(crec.busAddr2, MAX_LENGTH).toLowerCase()).append(";");
            vcard.append(truncate(crec.busAddr3, MAX_LENGTH).toLowerCase()).append(";");
            vcard.append(truncate(crec.busAddr4, MAX_LENGTH).toLowerCase()).append(";");
            vcard.append(truncate(crec.busAddr5, MAX_LENGTH).toLowerCase()).append(";;").append("\n");

            vcard.append("ADDRESS_HOME:").append(truncate(crec.homeAddr1, MAX_LENGTH)).append(";");
            vcard.append(truncate(crec.homeAddr2, MAX_LENGTH).toLowerCase()).append(";");
            vcard.append(truncate(crec.homeAddr3, MAX_LENGTH).toLowerCase()).append(";");
            vcard.append(truncate(crec.homeAddr4, MAX_LENGTH).toLowerCase()).append(";");
            vcard.append(truncate(crec.homeAddr5, MAX_LENGTH).toLowerCase()).append(";;").append("\n");

            vcard.append("URL:").append(crec.url1).append(";");
            vcard.append(crec.url3).append(";");
            vcard.append(crec.url2).append(";;").append("\n");

            vcard.append("NOTE:").append(crec.note).append("\n");
            // The birthday is appended as its decimal long value.
            vcard.append("BIRTHDAY:").append(crec.birthday).append("\n");

            // The CRC of the whole text is the result; createContact stores it as parts[1], and
            // updateContact returns it.
            Crc32 crc = new Crc32();
            return crc.computeCrc(vcard.toString());
        } // if

        return 0;
    }

    /**
     * Removes every character that is not an ASCII digit, except a '+' at position 0. After
     * deleteCharAt the index steps back, so the character that moved into position i is checked
     * too. Examples: "+1 (23) 4-5" gives "+12345", "1+2" gives "12", and "(+1" gives "+1" because
     * the '+' reaches position 0 once the parenthesis is removed.
     */
    private String digitsOnly(String in) {
        StringBuffer numberOnly = new StringBuffer(in);
        char c;
        for (int i = 0; i < numberOnly.length(); i++) {
            c = numberOnly.charAt(i);
            if (isDigit(c) == false) {
                // keep a leading plus sign
                if (i == 0 && c == '+') {
                    continue;
                }

                numberOnly.deleteCharAt(i);
                i--;
            } // if
        } // for
        return numberOnly.toString();
    }

    /**
     * Only the ASCII characters '0' to '9' count; digits from other scripts are treated as
     * non-digits and removed by digitsOnly.
     */
    private static boolean isDigit(char in) {
        if (in >= '0' && in <= '9') {
            return true;
        }
        return false;
    }

    /**
     * Runs the same search as hasEmailAddress but returns the first valid contact with an equal
     * e-mail, or null. The list is always opened here, and is closed afterwards only when
     * manageList is true and keepOpen is false, so a caller passing false takes over closing it.
     */
    public Contact findContact(String addr, boolean manageList)
            throws AlertException {
        Contact foundContact = null;

        String searchTerm = addr.toLowerCase();

        Contact contact = null;
        Enumeration matches = null;
        boolean match = false;

        String em1 = null;
        String em2 = null;
        String em3 = null;

        try {
            openContactList();
            matches = contactList.items(searchTerm);
            contact = null;
            ContactRecord crec = null;
            while (matches.hasMoreElements()) {
                contact = (Contact) matches.nextElement();

                // read in all the names in this contact
                crec = new ContactRecord();
                readNames(crec, contact);

                // skip records that are not valid
                if (crec.isValid() == false) {
                    continue;
                }

                if (Util.isEmpty(crec.email1) == false) {
                    em1 = crec.email1.toLowerCase();
                }

                if (Util.isEmpty(crec.email2) == false) {
                    em2 = crec.email2.toLowerCase();
                }

                if (Util.isEmpty(crec.email3) == false) {
                    em3 = crec.email3.toLowerCase();
                }

                // compare the lower-cased e-mail addresses
                match = false;
                if (em1 != null) {
                    if (em1.equals(searchTerm)) {
                        match = true;
                    }
                }
                if (em2 != null) {
                    if (em2.equals(searchTerm)) {
                        match = true;
                    }
                }
                if (em3 != null) {
                    if (em3.equals(searchTerm)) {
                        match = true;
                    }
                }

                if (match) {
                    foundContact = contact;
                    break;
                }
            } // while
        } catch (PIMException e) {
            throw new AlertException(901, e.getMessage());
        } catch (Exception e) {
            throw new AlertException(901, e.getMessage());
        } finally {
            // Runs after the break, at the normal end and when an AlertException is thrown alike,
            // so these flags decide list closing on every path.
            if (manageList && (keepOpen == false)) {
                closeContactList();
            }
        }

        return foundContact;
    }
}

/*
 * Detects which mail client's contact export a CSV file comes from by looking for one telltale
 * header name. It then exposes that format's mapping from localized contact fields (name, surname,
 * display name, email, phone) to the CSV columns that hold them. The constructor scans the header
 * row once and fixes the detected format, its label and its column map for the life of the
 * instance; the getters only read that state. getMapFromRow does not use detection: it builds a
 * column mapping from the values of one data row, so it gives a mapping even when isCsvKnown is
 * false.
 */
package jalletec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.service.resources.ResourceManagementService;

public class CsvMapper {

    /**
     * Loaded once when the class initializes. It must stay declared above the F_ constants,
     * because static fields are initialized in textual order and each of those constants calls
     * res_ while being set.
     */
    private static final ResourceManagementService res_
            = GuiActivator.getResources();
    
    /**
     * Localized labels used as keys in every inner map of csvFieldsMap and in the map
     * getMapFromRow returns, so lookups must use these constants. Their text comes from the
     * resource service and depends on the active locale.
     */
    public static final String F_NAME    = 
        res_.getI18NString("jalletec.csv.combo.Nome");
    public static final String F_SURNAME = 
        res_.getI18NString("jalletec.csv.combo.Cognome");
    public static final String F_DISPLAYNAME = 
            res_.getI18NString("jalletec.csv.combo.Display_name");
    public static final String F_EMAIL   = 
        res_.getI18NString("jalletec.csv.combo.Email");
    public static final String F_PHONE   = 
        res_.getI18NString("jalletec.csv.combo.Telefono");

    //CSV TEMPLATES
    public static final String THUNDERBIRD_IT = "Thunderbird 6/7/8 ITA";
    public static final String THUNDERBIRD_EN = "Thunderbird 6/7/8 ENG";
    public static final String THUNDERBIRD_ES = "Thunderbird 6/7/8 ESP";
    public static final String OEXPRESS_IT = "Outlook Express 6 ITA";
    public static final String OUTLOOK_IT = "Outlook 2003/2007/2010 ITA";
    public static final String OUTLOOK_EN = "Outlook 2003/2007/2010 ENG";
    public static final String WINDOWS_LIVE_MAIL_IT = "Windows Live Mail ITA";
    public static final String WINDOWS_MAIL_ES = "Windows Mail ESP";
    public static final String INCREDIMAIL = "Incredimail";
    public static final String JALLETEC_MAIL = "Jalletec Mail";
    public static final String VIRGILIO_MAIL = "Virgilio Mail";
    public static final String AOL_COM = "AOL.COM";
    public static final String OFFICE_MAC_IT= "Office 2011 Mac ITA";
    public static final String OFFICE_MAC_EN= "Office 2011 Mac ENG";
    public static final String OFFICE_MAC_ES= "Office 2011 Mac ESP";

    /**
     * Maps one header that identifies a format to that format's name. Matching is exact and
     * case-sensitive, so "E-Mail" selects Incredimail while AOL.COM is recognized only through
     * "FirstName". As an instance field built by an anonymous subclass, this map and csvFieldsMap
     * are rebuilt for every CsvMapper created.
     */
    private HashMap<String, String> csvSchema = new HashMap<String, String>() {
        {
            put("Posta elettronica", OEXPRESS_IT);
            put("Richiamata automatica", OUTLOOK_IT);
            put("E-mail primaria", THUNDERBIRD_IT);
            put("E-mail Address", OUTLOOK_EN);
            put("Primary Email", THUNDERBIRD_EN);
            put("Dirección de correo electrónico principal", THUNDERBIRD_ES);
            put("E-Mail", INCREDIMAIL);
            put("Attributo Indirizzo e-mail predefinito", JALLETEC_MAIL);
            put("Telefono Alice Voce", VIRGILIO_MAIL);
            put("FirstName", AOL_COM);
            put("Posta elettronica 1", OFFICE_MAC_IT);
            put("Email Address 1", OFFICE_MAC_EN);
            put("Dirección de correo electrónico 1", OFFICE_MAC_ES);
        }
    };
    
    /**
     * For each format, lists the CSV column names that feed each contact field. The inner
     * LinkedHashMaps keep the order the fields were put in, for callers that iterate. The lists
     * come from Arrays.asList, so they are fixed-size: add or remove on them throws
     * UnsupportedOperationException. Outlook, Jalletec, Virgilio and Office Mac have no
     * F_DISPLAYNAME entry, so get(F_DISPLAYNAME) returns null for them.
     */
    private Map<String, Map<String, List<String>>> csvFieldsMap = 
        new HashMap<String, Map<String, List<String>>>() {
        {
            put(THUNDERBIRD_IT, new LinkedHashMap<String, List<String>>() {
                {
                    put(F_NAME, Arrays.asList(new String[] { "Nome" }));
                    put(F_SURNAME, Arrays.asList(new String[] { "Cognome" }));
                    put(F_EMAIL, Arrays.asList(new String[] { "E-mail primaria", "E-mail secondaria"}));
                    put(F_PHONE, Arrays.asList(new String[] { "Telefono lavoro", "Telefono casa", "Numero fax", "Numero cellulare" }));
                    put(F_DISPLAYNAME, Arrays.asList(new String[] { "Nome visualizzato"}));
                }
            });
            put(OUTLOOK_IT, new LinkedHashMap<String, List<String>>() {
                {
                    put(F_NAME, Arrays.asList(new String[] { "Nome" }));
                    put(F_SURNAME, Arrays.asList(new String[] { "Cognome" }));
                    put(F_EMAIL, Arrays.asList(new String[] { "Indirizzo posta elettronica",
                    "Indirizzo posta elettronica 2", "Indirizzo posta elettronica 3"}));
                    put(F_PHONE, Arrays.asList(new String[] { "Telefono principale società", "Telefono (uff.)", "Telefono (uff.) 2",
                    "Cellulare", "Telefono principale", "Telefono (ab.)", "Telefono (ab.) 2", "Fax (uff.)", "Fax (ab.)",
                    "Altro telefono" }));
                }
            });
            put(OEXPRESS_IT, new LinkedHashMap<String, List<String>>() {
                {
                    put(F_NAME, Arrays.asList(new String[] { "Nome" }));
                    put(F_SURNAME, Arrays.asList(new String[] { "Cognome" }));
                    put(F_EMAIL, Arrays.asList(new String[] { "Posta elettronica"}));
                    put(F_PHONE, Arrays.asList(new String[] { "Telefono (ab.)", "Telefono principale", "Telefono (uff.)", "Cellulare" }));
                    put(F_DISPLAYNAME, Arrays.asList(new String[] { "Nome e cognome" }));
                }
            });
            put(OUTLOOK_EN, new LinkedHashMap<String, List<String>>() {
                {
                    put(F_NAME, Arrays.asList(new String[] { "First Name", "Middle Name" }));
                    put(F_SURNAME, Arrays.asList(new String[] { "Last Name" }));
                    put(F_EMAIL, Arrays.asList(new String[] { "E-mail Address", "E-mail 2 Address", "E-mail 3 Address"}));
                    put(F_PHONE, Arrays.asList(new String[] { "Assistant's Phone", "Business Fax", "Business Phone", "Business Phone 2", "Callback", "Car Phone",
                       "Company Main Phone", "Home Fax", "Home Phone", "Home Phone 2", "ISDN", "Mobile Phone", "Other Fax", "Other Phone",
                       "Pager" , "Primary Phone", "Radio Phone", "TTY/TDD Phone", "Telex" }));
                }
            });
            put(THUNDERBIRD_EN, new LinkedHashMap<String, List<String>>() {
                {
                    put(F_NAME, Arrays.asList(new String[] { "First Name" }));
                    put(F_SURNAME, Arrays.asList(new String[] { "Last Name" }));
                    put(F_EMAIL, Arrays.asList(new String[] { "Primary Email", "Secondary Email"}));
                    put(F_PHONE, Arrays.asList(new String[] { "Work Phone", "Home Phone", "Fax Number", "Pager Number", "Mobile Number" }));
                    put(F_DISPLAYNAME, Arrays.asList(new String[] { "Display Name" }));
                }
            });
            put(THUNDERBIRD_ES, new LinkedHashMap<String, List<String>>() {
                {
                    put(F_NAME, Arrays.asList(new String[] { "Nombre" }));
                    put(F_SURNAME, Arrays.asList(new String[] { "Apellidos" }));
                    put(F_EMAIL, Arrays.asList(new String[] { "Dirección de correo electrónico principal", "Dirección de correo electrónico secundaria"}));
                    put(F_PHONE, Arrays.asList(new String[] { "Teléfono (Trabajo)", "Teléfono particular", "Fax", "Buscapersonas", "Teléfono móvil" }));
                    put(F_DISPLAYNAME, Arrays.asList(new String[] { "Nombre mostrado" }));
                }
            });
            put(INCREDIMAIL, new LinkedHashMap<String, List<String>>() {
                {
                    put(F_NAME, Arrays.asList(new String[] { "First name", "Middle name" }));
                    put(F_SURNAME, Arrays.asList(new String[] { "Second name" }));
                    put(F_EMAIL, Arrays.asList(new String[] { "E-Mail"}));
                    put(F_PHONE, Arrays.asList(new String[] { "Home phone", "Home fax", "Mobile phone", "Business Phone", "Business fax", "Pager" }));
                    put(F_DISPLAYNAME, Arrays.asList(new String[] { "Display name" }));
                }
            });
            put(JALLETEC_MAIL, new LinkedHashMap<String, List<String>>() {
                {
                    put(F_NAME, Arrays.asList(new String[] { "Nome" , "Secondo nome" }));
                    put(F_SURNAME, Arrays.asList(new String[] { "Cognome" }));
                    put(F_EMAIL, Arrays.asList(new String[] { "Indirizzo e-mail 2", "Indirizzo e-mail", "Indirizzo e-mail 3"}));
                    put(F_PHONE, Arrays.asList(new String[] { "Telefono ufficio", "Fax ufficio", "Telefono cellulare", "Cercapersone", "Telefono ufficio 2",
                        "Telefono abitazione", "Fax abitazione", "Telefono abitazione 2", "Cercapersone abitazione","Altro telefono", }));
                }
            });
            put(VIRGILIO_MAIL, new LinkedHashMap<String, List<String>>() {
                {
                    put(F_NAME, Arrays.asList(new String[] { "Nome" }));
                    put(F_SURNAME, Arrays.asList(new String[] { "Cognome" }));
                    put(F_EMAIL, Arrays.asList(new String[] { "Indirizzo posta elettronica", "Indirizzo posta elettronica 2", "Indirizzo posta elettronica 3",
                        "Indirizzo posta elettronica 4", "Indirizzo posta elettronica 5"}));
                    put(F_PHONE, Arrays.asList(new String[] { "Cellulare ufficio", "Altro telefono", "Altro telefonino2", "Altro telefonino3",
                        "Altro telefonino4", "Telefono abitazione", "Altro telefono abitazione", "Fax (ab.)", "Fax 2", "Altro telefono lavoro",
                        "Fax lavoro", "Telefono societa", "Fax Altro", "Telefono Alice Voce", "Chiamata automatica", "ISDN", "Telefono assistente" }));
                }
            });
            put(AOL_COM, new LinkedHashMap<String, List<String>>() {
                {
                    put(F_NAME, Arrays.asList(new String[] { "FirstName" }));
                    put(F_SURNAME, Arrays.asList(new String[] { "LastName" }));
                    put(F_EMAIL, Arrays.asList(new String[] { "E-mail", "E-mail2", "PreferredEmail", }));
                    put(F_PHONE, Arrays.asList(new String[] { "Phone1", "Phone2", "Phone3", "Phone4", "Phone5" }));
                    put(F_DISPLAYNAME, Arrays.asList(new String[] { "ScreenName" }));
                }
            });
            put(OFFICE_MAC_IT, new LinkedHashMap<String, List<String>>() {
                {
                    put(F_NAME, Arrays.asList(new String[] { "Nome", "Nome alternativo" }));
                    put(F_SURNAME, Arrays.asList(new String[] { "Cognome" }));
                    put(F_EMAIL, Arrays.asList(new String[] { "Posta elettronica 1", "Posta elettronica 2", "Posta elettronica 3",
                        "Posta elettronica 4", "Posta elettronica 5", "Posta elettronica 6", "Posta elettronica 7", "Posta elettronica 8",
                        "Posta elettronica 9", "Posta elettronica 10", "Posta elettronica 11", "Posta elettronica 12", "Posta elettronica 13"}));
                    put(F_PHONE, Arrays.asList(new String[] { "Telefono (ab.) 1", "Telefono (ab.) 2", "Fax (ab.)", "Telefono (uff.) 1",
                        "Telefono (uff.) 2", "Fax (uff.)", "Cercapersone", "Cellulare", "Telefono principale", "Telefono assistente",
                        "Telefono personalizzato 1", "Telefono personalizzato 2", "Telefono personalizzato 3", "Telefono personalizzato 4"}));
                }
            });
            put(OFFICE_MAC_EN, new LinkedHashMap<String, List<String>>() {
                {
                    put(F_NAME, Arrays.asList(new String[] { "First Name" }));
                    put(F_SURNAME, Arrays.asList(new String[] { "Last Name" }));
                    put(F_EMAIL, Arrays.asList(new String[] { "Email Address 1", "Email Address 2", "Email Address 3",
                        "Email Address 4", "Email Address 5", "Email Address 6", "Email Address 7", "Email Address 8",
                        "Email Address 9", "Email Address 10", "Email Address 11", "Email Address 12", "Email Address 13"}));
                    put(F_PHONE, Arrays.asList(new String[] { "Home Phone 1", "Home Phone 2", "Home Fax", "Work Phone 1",
                        "Work Phone 2", "Work Fax", "Pager", "Mobile Phone", "Main Phone", "Assistant Phone",
                        "Custom Phone 1", "Custom Phone 2", "Custom Phone 3", "Custom Phone 4"}));
                }
            });
            put(OFFICE_MAC_ES, new LinkedHashMap<String, List<String>>() {
                {
                    put(F_NAME, Arrays.asList(new String[] { "Nombre de pila", "Posnombre" }));
                    put(F_SURNAME, Arrays.asList(new String[] { "Apellidos" }));
                    put(F_EMAIL, Arrays.asList(new String[] { "Dirección de correo electrónico 1",
                        "Dirección de correo electrónico 2", "Dirección de correo electrónico 3",
                        "Dirección de correo electrónico 4", "Dirección de correo electrónico 5",
                        "Dirección de correo electrónico 6", "Dirección de correo electrónico 7",
                        "Dirección de correo electrónico 8", "Dirección de correo electrónico 9",
                        "Dirección de correo electrónico 10", "Dirección de correo electrónico 11",
                        "Dirección de correo electrónico 12", "Dirección de correo electrónico 13"}));
                    put(F_PHONE, Arrays.asList(new String[] { "Teléfono particular 1",
                        "Teléfono particular 2", "Fax particular", "Teléfono del trabajo 1",
                        "Teléfono del trabajo 2", "Fax del trabajo", "Localizador",
                        "Móvil", "Teléfono principal", "Teléfono del asistente",
                        "Teléfono personalizado 1", "Teléfono personalizado 2",
                        "Teléfono personalizado 3", "Teléfono personalizado 4"}));
                }
            });
        }
    };

    /**
     * Starts as a localized label for the no-match case and keeps it when no header matches;
     * csvMap then stays null and foundHeaders false.
     */
    private String csvFileType  = res_.getI18NString("jalletec.csv.filesconosciuto"); //DEFAULT NO MATCH
    private Map<String, List<String>> csvMap = null;
    private boolean foundHeaders = false;
    /**
     * Kept only for getMapFromRow, which reads header names by column index. The array passed in
     * is stored as is, not copied, so later changes to it by the caller show up here.
     */
    private String[] headers;

    /**
     * Checks the headers left to right and stops at the first one listed in csvSchema, so when a
     * row holds identifying headers of two formats, the earlier column decides. For example,
     * headers {"Nome", "Cognome", "E-mail primaria"} select THUNDERBIRD_IT, because "Nome" and
     * "Cognome" are not schema keys. A header with extra spaces or different case matches nothing.
     * Every format name in csvSchema has an entry in csvFieldsMap, so a match always leaves csvMap
     * non-null. A null array throws NullPointerException.
     */
    public CsvMapper(String[] headers) {
        this.headers = headers;
        for(String h : headers){
            if(csvSchema.containsKey(h)){
                csvFileType = csvSchema.get(h);
                csvMap      = csvFieldsMap.get(csvFileType);
                foundHeaders = true;
                break;
            }
        }
    }

    /**
     * True only after the constructor found a schema header; in that case getMap is non-null.
     */
    public boolean isCsvKnown(){
        return foundHeaders;
    }

    /**
     * Returns the detected format name, or the localized no-match label when no header matched.
     */
    public String getCsvType() {
        return csvFileType;
    }

    /**
     * Returns the map stored inside csvFieldsMap itself, not a copy, or null when the format is
     * unknown.
     */
    public Map<String, List<String>> getMap() {
        return csvMap;
    }

    /**
     * Builds a fresh mapping from field label to header names by classifying the cells of one data
     * row, without using csvFieldsMap. Each cell is tested as an email first and only otherwise as
     * a phone number, so a value both checks accept is listed under F_EMAIL only. Cells passing
     * neither are skipped, and columns 0 and 1 are tested too. headers must have at least two
     * entries and row must not be longer than headers, or indexing throws
     * ArrayIndexOutOfBoundsException; a shorter row leaves later columns out.
     */
    public Map<String, List<String>> getMapFromRow(String[] row) {
        LinkedHashMap<String, List<String>> map = new LinkedHashMap<String, List<String>>();
        // The first two columns are taken as name and surname
        addMapList(map, F_NAME, headers[0]);
        addMapList(map, F_SURNAME, headers[1]);
        // For headers {"A","B","Mail","Tel"} and a row whose third cell isValidEmail accepts and
        // whose fourth cell canBeAValidNumber accepts, the result is F_NAME=[A], F_SURNAME=[B],
        // F_EMAIL=[Mail], F_PHONE=[Tel]. A field with no matching cell gets no key, so get returns
        // null for it. Key order after F_SURNAME follows whichever kind of cell is found first.
        for (int i = 0; i < row.length; i++) {
            if(JalletecAuthenticationClient.isValidEmail(row[i])) {
                addMapList(map, F_EMAIL, headers[i]);
            } else if (JalletecAuthenticationClient.canBeAValidNumber(row[i])) {
                addMapList(map, F_PHONE, headers[i]);
            }
        }
        return map;
    }

    /**
     * Appends v to the list under k, creating a growable ArrayList on first use. Putting the list
     * back matters only for a new list; for an existing one it just replaces the entry with the
     * same object. Because add must succeed, this works only on maps whose lists it created
     * itself, not on the fixed-size lists of csvFieldsMap.
     */
    private void addMapList(Map<String, List<String>> map, String k, String v) {
        List<String> list;
        if(map.containsKey(k)){
            list = map.get(k);
        } else {
            list = new ArrayList<String>();
        }
        list.add(v);
        map.put(k, list);
    }

}

/*
 * Finds a per-user XML settings file under APPDATA once, when the class is initialized, and reads
 * it into a configuration that holds two phone accounts. readConfig builds a new MotPhoneConfig
 * and parses the file with external entities and DTD loading turned off. It then walks to the
 * first Phone element and passes each element child of sipconfig or subaccconfig to setConfig as a
 * name and its text. setConfig sends recognized names to the primary or secondary MotPhoneAccount,
 * turning the connection type into an int and the decimal IP into dotted form through decimal2Ip.
 * Nothing is cached, so every readConfig call reads the file again.
 */
package net.java.dalvinix.communicator.util;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MotPhoneUtils
{
    private static final Logger logger = Logger.getLogger(MotPhoneUtils.class);

    /**
     * The path is under %APPDATA%. The folder name depends on the firm type.
     */
    private static final String CONFIG_FILE;

    static
    {
        // APPDATA must be set: a null value makes this constructor throw, so the class fails to
        // initialize and every later use of it throws as well.
        StringBuilder buf = new StringBuilder(System.getenv("APPDATA"));
        buf.append(File.separator); // APPDATA: C:\Users\xxx\AppData\Roaming
        String dirName, fileName;
        // Only the OEM_ADJUSTONE firm type gets its own folder. Every other value takes the
        // default folder, and both branches use the same file name.
        switch (CompileUtils.getFirmType()) {
            case OEM_ADJUSTONE: {
                dirName = "CloudPhoneBiz";
                fileName = "MotPhone.xml";
                break;
            }
            default: {
                dirName = "MotPhone";
                fileName = "MotPhone.xml";
            }
        }

        // The result is APPDATA, a separator, the folder, a separator and the file name. Nothing
        // checks here that the folder exists; readConfig checks for the file on each call.
        buf.append(dirName).append(File.separator).append(fileName);
        CONFIG_FILE = buf.toString();
    }

    /**
     * Never returns null. If the file is missing, cannot be parsed, or has no <Phone>, every field
     * of the config is left unset.
     */
    public static MotPhoneConfig readConfig()
    {
        MotPhoneConfig conf = new MotPhoneConfig();
        File confFile = new File(CONFIG_FILE);

        // A missing path or a directory skips parsing, so the empty config is returned without any
        // log entry.
        if (confFile.isFile())
        {
            try {
                // A new factory is made on every call. setFeature throws for a parser that lacks
                // one of these features, and the catch below then returns the empty config.
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setIgnoringElementContentWhitespace(true);
                factory.setIgnoringComments(true);
                // do not resolve external entities or DTDs
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                factory.setExpandEntityReferences(false);

                DocumentBuilder builder = factory.newDocumentBuilder();
                Document doc = builder.parse(confFile);
                // An empty or malformed file makes parse throw instead, so this check only covers
                // a document with no child node.
                if (doc == null || (doc.getFirstChild() == null))
                    return conf;

                // The first child of the document is taken as the <MotPhone> root. Only the first
                // <Phone> element under it is read.
                Node root = doc.getFirstChild();
                NodeList childNodes = root.getChildNodes();
                Node child;
                boolean found = false;

                // 文档: <MotPhone>
                for (int i = 0; i < childNodes.getLength(); i++)
                {
                    child = childNodes.item(i);
                    // The type check skips text nodes, such as whitespace between tags, and the
                    // name match is case-sensitive.
                    if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals("Phone"))
                    {
                        root = child;
                        found = true;
                        break;
                    }
                }
                // Without a Phone element, root still points at the document root, so returning
                // here keeps its children from being read as Phone contents.
                if (!found)
                    return conf;
                childNodes = root.getChildNodes();

                // <Phone>
                for (int i = 0; i < childNodes.getLength(); i++)
                {
                    child = childNodes.item(i);
                    // Repeated sipconfig or subaccconfig blocks are all handled in document order,
                    // so a later element with the same name overwrites an earlier one.
                    if (child.getNodeType() != Node.ELEMENT_NODE)
                        continue;
                    // Children of <sipconfig> fill the primary account, except sub_* names, which
                    // fill the secondary account. <subaccconfig> also fills the secondary account.
                    if ("sipconfig".equals(child.getNodeName()))
                    {
                        NodeList accountNodes = child.getChildNodes();
                        for (int j = 0; j < accountNodes.getLength(); j++)
                        {
                            Node child2 = accountNodes.item(j);
                            if (child2.getNodeType() == Node.ELEMENT_NODE)
                            {
                                String name = child2.getNodeName();
                                // A repeated element overwrites the earlier value.
                                conf.setConfig(name.startsWith("sub_")
                                        ? MotPhoneConfig.AccountType.SECONDARY
                                        : MotPhoneConfig.AccountType.PRIMARY, name,
                                        child2.getTextContent());
                            }
                        }
                    }
                    else if ("subaccconfig".equals(child.getNodeName()))
                    {
                        NodeList accountNodes = child.getChildNodes();
                        for (int j = 0; j < accountNodes.getLength(); j++)
                        {
                            Node child2 = accountNodes.item(j);
                            if (child2.getNodeType() == Node.ELEMENT_NODE)
                            {
                                String name = child2.getNodeName();
                                // For SECONDARY, setConfig only matches the sub_ constants, so a
                                // child here takes effect only if its name has the sub_ prefix.
                                // For example, tennantcode is dropped, while sub_tennantcode is
                                // stored.
                                conf.setConfig(MotPhoneConfig.AccountType.SECONDARY, name,
                                        child2.getTextContent());
                            }
                        }
                    }
                }

            } catch (Exception ex) {
                // Any failure from factory setup or parsing is logged, and conf is still returned
                // to the caller.
                logger.error(ex);
            }
        }

        return conf;
    }


    /**
     * Implement MotPhone config parser
     * <PRE>
<?xml version="1.0" encoding="UTF-8"?>
<MotPhone>
    <Phone>
        <sipconfig>
            <tennantcode></tennantcode>
            <phonenumber>1001</phonenumber>
            <serverid></serverid>
            <uuid></uuid>
            <appid></appid>
            <connection_isdefault>2</connection_isdefault>
            <connection_ipaddr>0</connection_ipaddr>
            <connection_domain>192.168.55.2:5060</connection_domain>
            <packet_isdefault>0</packet_isdefault>
            <packet_ipaddr>0</packet_ipaddr>
            <packet_domain></packet_domain>
            <account>1001</account>
            <username></username>
            <clientip></clientip>
            <attributestring></attributestring>

            <sub_tennantcode>8000</sub_tennantcode>
            <sub_phonenumber>1002</sub_phonenumber>
            <sub_serverid>0</sub_serverid>
            <sub_uuid>YOUR_UUID</sub_uuid>
            <sub_appid>YOUR_APP_ID</sub_appid>
            <sub_connection_isdefault>2</sub_connection_isdefault>
            <sub_connection_ipaddr>3232249090</sub_connection_ipaddr>
            <sub_connection_domain>192.168.55.2:5060</sub_connection_domain>
            <sub_packet_isdefault>1</sub_packet_isdefault>
            <sub_packet_ipaddr>0</sub_packet_ipaddr>
            <sub_packet_domain></sub_packet_domain>
            <sub_account>1002</sub_account>
            <sub_username></sub_username>
            <sub_clientip></sub_clientip>
            <sub_attributestring></sub_attributestring>
            <isencrypt>true</isencrypt>
        </sipconfig>
    </Phone>
</MotPhone>
    </PRE>
    */
    public static class MotPhoneConfig
    {
        /**
         * These are the element names setConfig matches for the primary account. Any other name,
         * such as account or isencrypt, is ignored.
         */
        private static final String NODE_TENANTCODE     = "tennantcode";
        private static final String NODE_EXTNUMBER      = "phonenumber";
        private static final String NODE_CONN_TYPE      = "connection_isdefault";
        private static final String NODE_CONN_IP        = "connection_ipaddr";
        private static final String NODE_CONN_DOMAIN    = "connection_domain";

        /**
         * These secondary-account names are matched only when setConfig is called with SECONDARY.
         */
        private static final String NODE_TENANTCODE_2ND = "sub_tennantcode";
        private static final String NODE_EXTNUMBER_2ND  = "sub_phonenumber";
        private static final String NODE_CONN_TYPE_2ND  = "sub_connection_isdefault";
        private static final String NODE_CONN_IP_2ND    = "sub_connection_ipaddr";
        private static final String NODE_CONN_DOMAIN_2ND= "sub_connection_domain";

        /**
         * The enum is private, so only code inside MotPhoneUtils can name it when calling
         * setConfig.
         */
        private static enum AccountType
        {
            PRIMARY,
            SECONDARY
        }

        /**
         * It is an inner class, so each instance belongs to a MotPhoneConfig. Its string fields
         * start as null and connType starts at 0.
         */
        private class MotPhoneAccount
        {
            private String tenantCode;
            private String extNumber;
            /**
             * connType selects the server returned by getConnServer(): 0 gives localhost, 1 the
             * IP, 2 the domain, and anything else null.
             */
            private int connType;
            private String serverIp;
            private String serverDomain;

            /**
             * An account whose connection type was never set keeps 0 and so reports 127.0.0.1.
             */
            public String getConnServer()
            {
                switch (connType)
                {
                    case 0: return "127.0.0.1";
                    case 1: return serverIp;
                    case 2: return serverDomain;
                    default: return null;
                }
            }

            @Override
            public String toString()
            {
                return tenantCode + "-" + extNumber + "@" + getConnServer();
            }
        }

        /**
         * Index 0 holds the primary account and index 1 the secondary. Both are created in the
         * constructor, so neither is ever null.
         */
        private MotPhoneAccount[] accounts = new MotPhoneAccount[2];

        /**
         * Filling both slots here lets setConfig write fields without checking for null.
         */
        public MotPhoneConfig()
        {
            for (int i=0; i<accounts.length; i++)
                accounts[i] = new MotPhoneAccount();
        }

        /**
         * Only checks that both arguments are non-empty. It then returns the primary account's
         * tenant code.
         */
        public String getTenantCode(String telNum, String server)
        {
            // telNum and server are not compared with any stored value; they only decide whether
            // null is returned.
            if (telNum == null || telNum.isEmpty() ||
                server == null || server.isEmpty())
                return null;
            // This is always true after the constructor, so the result is the primary tenant code:
            // null if it was never set, empty for an empty element.
            if (accounts[0] != null)
                return accounts[0].tenantCode;
            return null;
        }

        public void setConfig(AccountType type, String name, String value)
        {
            switch (type)
            {
            case PRIMARY:
                if (NODE_TENANTCODE.equals(name))
                    accounts[0].tenantCode = value;
                else if (NODE_EXTNUMBER.equals(name))
                    accounts[0].extNumber = value;
                else if (NODE_CONN_TYPE.equals(name)) {
                    try {
                        accounts[0].connType = Integer.parseInt(value);
                    } catch (NumberFormatException e) {
                        // A non-numeric connection type falls back to 0, which maps to 127.0.0.1.
                        accounts[0].connType = 0;
                    } 
                }
                else if (NODE_CONN_IP.equals(name))
                    accounts[0].serverIp = decimal2Ip(value);
                else if (NODE_CONN_DOMAIN.equals(name))
                    accounts[0].serverDomain = value;
                break;
            case SECONDARY:
                if (NODE_TENANTCODE_2ND.equals(name))
                    accounts[1].tenantCode = value;
                else if (NODE_EXTNUMBER_2ND.equals(name))
                    accounts[1].extNumber = value;
                else if (NODE_CONN_TYPE_2ND.equals(name)) {
                    try {
                        accounts[1].connType = Integer.parseInt(value);
                    } catch (NumberFormatException e) {
                        // This is the same fallback as the primary branch, so an empty
                        // sub_connection_isdefault selects 127.0.0.1.
                        accounts[1].connType = 0;
                    } 
                }
                else if (NODE_CONN_IP_2ND.equals(name))
                    accounts[1].serverIp = decimal2Ip(value);
                else if (NODE_CONN_DOMAIN_2ND.equals(name))
                    accounts[1].serverDomain = value;
                break;
            }
        }

        /**
         * Turns an unsigned decimal address into dotted form. Example: 16777216 is a 1 followed by
         * 24 zeros, 25 bits in all; padding with 7 zeros gives the octets 1, 0, 0, 0, so the
         * result is 1.0.0.0.
         */
        private String decimal2Ip(String decimalIp)
        {
            String binary;
            try {
                // the value is an unsigned 32-bit address and may exceed Integer.MAX_VALUE
                binary = Integer.toBinaryString((int) Long.parseLong(decimalIp));
            } catch (NumberFormatException e) {
                // Empty, non-numeric or null input ends here.
                return "0.0.0.0";
            }
            
            StringBuilder buf = new StringBuilder();
            // Left-pads to 32 bits, so small values still produce four octets. Example: "1" gives
            // 0.0.0.1.
            for (int i=0; i<(32-binary.length()); i++)
                buf.append("0");
            buf.append(binary);
            binary = buf.toString();

            // The builder is reused for the dotted result after the padded bit string has been
            // copied out of it.
            buf.setLength(0);
            for (int i=0; i<4; i++)
            {
                int st = i * 8;
                // Each 8-character slice is read in base 2, so every octet lies between 0 and 255.
                buf.append(Integer.parseInt(binary.substring(st, st+8), 2));
                if (i < 3)
                    buf.append(".");
            }

            return buf.toString();
        }


        @Override
        public String toString()
        {
            // The output looks like "MotPhoneConfig: {0: ...} {1: ...} " with a trailing space,
            // and each account is shown through its own toString.
            StringBuilder buf = new StringBuilder(getClass().getSimpleName())
                    .append(": ");
            for (int i=0; i<accounts.length; i++)
                buf.append("{").append(i).append(": ").
                    append(accounts[i]).append("} ");
            return buf.toString();
        }
    }
}

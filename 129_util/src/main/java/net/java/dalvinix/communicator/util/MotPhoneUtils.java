/*
 * Loads a phone client's account settings from an XML file under the APPDATA directory into a
 * two-account MotPhoneConfig. The path is fixed once at class load, choosing the SPICA or MotPhone
 * folder by firmware variant. readConfig parses the file with DTDs rejected, walks the first Phone
 * element, and hands each child of sipconfig or subaccconfig to setConfig. setConfig matches the
 * tag name to a field of the primary or secondary account. Stored IP addresses arrive as decimal
 * integers and are converted to dotted form, and each account resolves its server from a
 * connection type; a missing or unreadable file yields an empty config rather than an error.
 */
package net.java.dalvinix.communicator.util;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * MotPhone utilities class.
 */
public class MotPhoneUtils
{
    private static final Logger logger = Logger.getLogger(MotPhoneUtils.class);
    private static final String CONFIG_FILE;

    static
    {
        StringBuilder buf = new StringBuilder(System.getenv("APPDATA"));
        buf.append(File.separator);
        // The OEM_MEGA variant reads from a SPICA folder; every other variant uses a MotPhone
        // folder, both with the same file name.
        if(CompileUtils.isFirmType(CompileUtils.FirmType.OEM_MEGA))
        {
            buf.append("SPICA").append(File.separator).append("MotPhone.xml");
        }
        else
        {
            buf.append("MotPhone").append(File.separator).append("MotPhone.xml");
        }
        CONFIG_FILE = buf.toString();
    }

    /**
     * Read MotPhone configuration file.
     * @return MotPhoneConfig instance
     */
    public static MotPhoneConfig readConfig()
    {
        // Created before any I/O so that a missing file or a parse failure still returns an
        // instance with empty accounts.
        MotPhoneConfig conf = new MotPhoneConfig();

        // Read config file
        File confFile = new File(CONFIG_FILE);
        // Only an existing regular file is parsed; a missing path or a directory skips straight to
        // returning the empty config.
        if(confFile.isFile())
        {
            try
            {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setIgnoringElementContentWhitespace(true);
                factory.setIgnoringComments(true);
                // Reject DTDs so no external entities are resolved
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                factory.setExpandEntityReferences(false);
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document doc = builder.parse(confFile);
                if (doc != null && doc.getFirstChild() != null)
                {
                    // Select first Phone element
                    Node root = doc.getFirstChild();
                    // The first child of the document serves as the root, and only its direct
                    // children are searched for a Phone element.
                    NodeList childNodes = root.getChildNodes();
                    for (int i = 0; i < childNodes.getLength(); i++)
                    {
                        Node child = childNodes.item(i);
                        if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals("Phone"))
                        {
                            root = child;
                            // root and childNodes are reused for the Phone element's children; the
                            // outer loop never resumes afterwards because of the break below, so
                            // overwriting childNodes does not disturb it.
                            childNodes = root.getChildNodes();
                            for (int i2 = 0; i2 < childNodes.getLength(); i2++)
                            {
                                child = childNodes.item(i2);
                                if (child.getNodeType() == Node.ELEMENT_NODE)
                                {
                                    // Only direct element children of sipconfig are read; a nested
                                    // element would pass its concatenated text, but its name
                                    // matches no constant and setConfig ignores it.
                                    if (MotPhoneConfig.NODE_SIP_CONFIG.equals(child.getNodeName()))
                                    {
                                        NodeList accountNodes = child.getChildNodes();
                                        for (int j = 0; j < accountNodes.getLength(); j++)
                                        {
                                            Node child2 = accountNodes.item(j);
                                            if (child2.getNodeType() == Node.ELEMENT_NODE)
                                            {
                                                String name = child2.getNodeName();
                                                // If a tag repeats, the later value overwrites the
                                                // earlier one.
                                                // sub_* names fill the secondary account.
                                                conf.setConfig(name.startsWith("sub_")
                                                        ? MotPhoneConfig.AccountType.SECONDARY
                                                        : MotPhoneConfig.AccountType.PRIMARY, name, child2.getTextContent());
                                            }
                                        }
                                    }
                                    else if (MotPhoneConfig.NODE_SIP_CONFIG_2ND.equals(child.getNodeName()))
                                    {
                                        NodeList accountNodes = child.getChildNodes();
                                        for (int j = 0; j < accountNodes.getLength(); j++)
                                        {
                                            Node child2 = accountNodes.item(j);
                                            if (child2.getNodeType() == Node.ELEMENT_NODE)
                                            {
                                                String name = child2.getNodeName();
                                                // Every child here goes to the secondary account,
                                                // but setConfig matches only sub_-prefixed names for
                                                // it, so a tag such as phonenumber inside
                                                // subaccconfig is ignored.
                                                conf.setConfig(MotPhoneConfig.AccountType.SECONDARY, name, child2.getTextContent());
                                            }
                                        }
                                    }
                                }
                            }
                            // Only the first Phone element is used; later Phone elements are never
                            // read.
                            break;
                        }
                    }
                }
            }
            catch(Exception ex)
            {
                // Any parse or configuration failure is logged and swallowed, and the fields set
                // before the failure are kept in the returned config.
                logger.error(ex);
            }
        }

        return conf;
    }

    /**
     * MotPhone configuration class.
     */
    public static class MotPhoneConfig
    {
        // configuration node names (for 1st account)
        private static final String NODE_TENANTCODE      = "tennantcode";
        private static final String NODE_EXTNUMBER       = "phonenumber";
        private static final String NODE_CONN_TYPE       = "connection_isdefault";
        private static final String NODE_CONN_IP         = "connection_ipaddr";
        private static final String NODE_CONN_DOMAIN     = "connection_domain";

        // configuration node names (for 2nd account)
        private static final String NODE_TENANTCODE_2ND  = "sub_tennantcode";
        private static final String NODE_EXTNUMBER_2ND   = "sub_phonenumber";
        private static final String NODE_CONN_TYPE_2ND   = "sub_connection_isdefault";
        private static final String NODE_CONN_IP_2ND     = "sub_connection_ipaddr";
        private static final String NODE_CONN_DOMAIN_2ND = "sub_connection_domain";

        // main configuration node
        private static final String NODE_SIP_CONFIG      = "sipconfig";
        private static final String NODE_SIP_CONFIG_2ND  = "subaccconfig";

        /**
         * Account type.
         */
        private enum AccountType
        {
            PRIMARY,
            SECONDARY
        }

        /**
         * MotPhone account infomation.
         */
        private class MotPhoneAccount
        {
            private String tenantCode;
            private String extNumber;
            /**
             * 0 by default, so an account whose connection type is never set or fails to parse
             * resolves to the loopback address.
             */
            private int connType;
            private String serverIp;
            private String serverDomain;

            /**
             * Get connection server.
             * @return connection server
             */
            public String getConnServer()
            {
                // 0 selects the local host, 1 the converted IP address and 2 the domain name; any
                // other value yields null.
                switch (connType)
                {
                    case 0:
                        return "127.0.0.1";
                    case 1:
                        return serverIp;
                    case 2:
                        return serverDomain;
                }
                return null;
            }

            @Override
            public String toString()
            {
                return tenantCode + "-" + extNumber + "@" + getConnServer();
            }
        }

        /** MotPhone accounts. */
        private MotPhoneAccount[] accounts = new MotPhoneAccount[2];

        public MotPhoneConfig()
        {
            // Index 0 is the primary and index 1 the secondary account; both are filled here so
            // setConfig can write fields without null checks.
            for(int i = 0; i < accounts.length; i++)
            {
                accounts[i] = new MotPhoneAccount();
            }
        }

        /**
         * Get tenant code of self.
         * @param telNum telephon number of self
         * @param server SIP server of self
         * @return tenant code of the primary account, null if telNum or server is empty.
         */
        public String getTenantCode(String telNum, String server)
        {
            // Both arguments are only checked for being non-empty; their values do not affect
            // which code is returned.
            if(telNum == null || telNum.isEmpty() || server == null || server.isEmpty())
            {
                return null;
            }

            if (accounts[0] != null)
            {
                // Always the primary account's code, which is null if no tennantcode tag was read.
                return accounts[0].tenantCode;
            }
            return null;
        }

        /**
         * set configuration value.
         * @param type account type
         * @param name configuration name
         * @param value configuration value
         */
        public void setConfig(AccountType type, String name, String value)
        {
            // Names that match no constant for the given type are silently ignored, so a primary
            // name passed with SECONDARY changes nothing.
            switch(type)
            {
                case PRIMARY:
                    if(NODE_TENANTCODE.equals(name))
                    {
                        accounts[0].tenantCode = value;
                    }
                    else if(NODE_EXTNUMBER.equals(name))
                    {
                        accounts[0].extNumber = value;
                    }
                    else if(NODE_CONN_TYPE.equals(name))
                    {
                        try
                        {
                            // Only the plain integer form is accepted; text such as "1 " with a
                            // trailing space, or a null value, falls back to 0, the loopback
                            // choice.
                            accounts[0].connType = Integer.parseInt(value);
                        }
                        catch(NumberFormatException e)
                        {
                            accounts[0].connType = 0;
                        }
                    }
                    else if(NODE_CONN_IP.equals(name))
                    {
                        // The file stores the address as a decimal integer, which is converted
                        // here to dotted-quad form as it is read.
                        accounts[0].serverIp = decimal2Ip(value);
                    }
                    else if(NODE_CONN_DOMAIN.equals(name))
                    {
                        accounts[0].serverDomain = value;
                    }
                    break;

                case SECONDARY:
                    if(NODE_TENANTCODE_2ND.equals(name))
                    {
                        accounts[1].tenantCode = value;
                    }
                    else if(NODE_EXTNUMBER_2ND.equals(name))
                    {
                        accounts[1].extNumber = value;
                    }
                    else if(NODE_CONN_TYPE_2ND.equals(name))
                    {
                        try
                        {
                            accounts[1].connType = Integer.parseInt(value);
                        }
                        catch(NumberFormatException e)
                        {
                            accounts[1].connType = 0;
                        }
                    }
                    else if(NODE_CONN_IP_2ND.equals(name))
                    {
                        accounts[1].serverIp = decimal2Ip(value);
                    }
                    else if(NODE_CONN_DOMAIN_2ND.equals(name))
                    {
                        accounts[1].serverDomain = value;
                    }
                    break;
            }
        }

        /**
         * Converts a decimal integer string to a dotted IPv4 address by writing it as a 32-digit
         * binary string and reading four 8-bit groups, most significant first.
         */
        private String decimal2Ip(String decimalIp)
        {
            String binary;
            try
            {
                binary = Integer.toBinaryString(Integer.parseInt(decimalIp));
            }
            catch(NumberFormatException e)
            {
                return "0.0.0.0";
            }

            StringBuilder buf = new StringBuilder();
            // Left-pads with zeros to 32 digits; binary.length() stays fixed during the loop
            // because the padding goes into a separate buffer.
            for(int i = 0; i < 32 - binary.length(); i++)
            {
                buf.append("0");
            }
            buf.append(binary);
            binary = buf.toString();

            // The buffer is reused for the result once the padded string has been copied out.
            buf.setLength(0);
            for(int i = 0; i < 4; i++)
            {
                int st = 8 * i;
                // For example 16909060 is 1000000100000001100000100 in binary, padded to
                // 00000001000000100000001100000100, whose groups 1, 2, 3 and 4 give 1.2.3.4.
                buf.append(Integer.parseInt(binary.substring(st, st + 8), 2));
                if(i < 3)
                {
                    buf.append(".");
                }
            }

            return buf.toString();
        }

        @Override
        public String toString()
        {
            StringBuilder buf = new StringBuilder(getClass().getSimpleName()).append(": ");
            for(int i = 0; i < accounts.length; i++)
            {
                buf.append("{").append(i).append(": ").append(accounts[i]).append("} ");
            }
            return buf.toString();
        }
    }
}

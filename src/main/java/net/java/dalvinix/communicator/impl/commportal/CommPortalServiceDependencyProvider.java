package net.java.dalvinix.communicator.impl.commportal;

import net.java.dalvinix.communicator.service.certificate.CertificateService;
import net.java.dalvinix.communicator.service.credentialsstorage.CredentialsStorageService;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;

/**
 * The purpose of this interface is to inject dependencies to the class CommPortalService thus
 * facilitating JUnit tests for the class.
 */
interface CommPortalServiceDependencyProvider {

    /**
     * Tests can return fakes such as HttpClientSkeleton from these methods. Both client factories
     * take the connection manager from the caller rather than creating one.
     */
    ConfigurationService getConfigService();

    CredentialsStorageService getCredentialStorageService();

    /**
     * Create a new CommPortal Http client with a timeout.
     * @param manager Used to connect to the remote server
     * @param readOperationsTimeoutMilliseconds is used as the connect and read SoTimeout
     * @return The CommPortal http client
     */
    HttpClient getHttpClientWithTimeout(ClientConnectionManager manager,
                                        int readOperationsTimeoutMilliseconds);

    /**
     * Create a new CommPortal Http client with no read time out
     *
     * @param manager Used to connect to the remote server
     * @return The CommPortal http client
     */
    HttpClient getHttpClient(ClientConnectionManager manager);

    CertificateService getCertificateService();

    ResourceManagementService getResourceService();
}

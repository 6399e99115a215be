/*
 * Receives the provisioning URL and the provision message while a device is linked.
 */
package io.pelvilin.equation.provision;

import org.whispersystems.signalservice.internal.ProvisioningProtos.ProvisionMessage;

public interface ProvisioningClient {
    void gotProvisioningUrl(String url);

    void gotProvisionMessage(ProvisionMessage m);
}

// Stand-in for the Signal service and its CDN: everything kept in memory, no networking, no encryption.
package stubs;

import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.whispersystems.signalservice.internal.ProvisioningProtos.ProvisionMessage;
import org.whispersystems.signalservice.internal.SignalServiceProtos.Envelope;

public class SignalServer {
    public record Contact(String aci, byte[] profileKey, String name) {}
    public record Group(byte[] masterKey, String title, List<String> memberAcis) {}
    public record StickerPack(String title, Map<Integer, String> emojiById) {}

    private final Map<String, BlockingQueue<ProvisionMessage>> provisioning = new ConcurrentHashMap<>();
    private final Map<String, Map<Integer, BlockingQueue<Envelope>>> devices = new ConcurrentHashMap<>();
    private final Map<String, String> profileNames = new ConcurrentHashMap<>();
    private final Map<String, String> usernameHolders = new ConcurrentHashMap<>();
    private final Set<String> confirmedUsernames = ConcurrentHashMap.newKeySet();
    private final Map<String, List<Contact>> contacts = new ConcurrentHashMap<>();
    private final Map<String, List<Group>> groups = new ConcurrentHashMap<>();
    private final Map<String, byte[]> blobs = new ConcurrentHashMap<>();
    private final Map<String, StickerPack> stickerPacks = new ConcurrentHashMap<>();

    public String newProvisioningAddress() {
        String address = UUID.randomUUID().toString();
        provisioning.put(address, new LinkedBlockingQueue<>());
        return address;
    }

    public void provision(String address, ProvisionMessage m) {
        provisioning.get(address).add(m);
    }

    public ProvisionMessage awaitProvisionMessage(String address) throws InterruptedException {
        return provisioning.get(address).take();
    }

    public synchronized int linkDevice(String aci, String deviceName) {
        Map<Integer, BlockingQueue<Envelope>> queues = devicesOf(aci);
        int id = queues.size() + 1;
        queues.put(id, new LinkedBlockingQueue<>());
        return id;
    }

    public void send(String destinationAci, Envelope e) {
        devicesOf(destinationAci).forEach((id, queue) -> {
            if (!(destinationAci.equals(e.getSourceServiceId()) && id == e.getSourceDevice())) {
                queue.add(e);
            }
        });
    }

    public Envelope receive(String aci, int deviceId) throws InterruptedException {
        return devicesOf(aci).get(deviceId).take();
    }

    public void setProfileName(String aci, String name) {
        profileNames.put(aci, name);
    }

    public String getProfileName(String aci) {
        return profileNames.get(aci);
    }

    public boolean reserveUsername(String aci, byte[] hash) {
        String holder = usernameHolders.putIfAbsent(hex(hash), aci);
        return holder == null || holder.equals(aci);
    }

    public boolean confirmUsername(String aci, byte[] hash) {
        if (!aci.equals(usernameHolders.get(hex(hash)))) {
            return false;
        }
        confirmedUsernames.add(hex(hash));
        return true;
    }

    public String lookupUsername(byte[] hash) {
        return confirmedUsernames.contains(hex(hash)) ? usernameHolders.get(hex(hash)) : null;
    }

    public void setStorage(byte[] storageKey, List<Contact> c, List<Group> g) {
        contacts.put(hex(storageKey), List.copyOf(c));
        groups.put(hex(storageKey), List.copyOf(g));
    }

    public List<Contact> getContacts(byte[] storageKey) {
        return contacts.getOrDefault(hex(storageKey), List.of());
    }

    public List<Group> getGroups(byte[] storageKey) {
        return groups.getOrDefault(hex(storageKey), List.of());
    }

    public String uploadAttachment(byte[] data) {
        String cdnKey = UUID.randomUUID().toString();
        blobs.put(cdnKey, data.clone());
        return cdnKey;
    }

    public void putStickerPack(byte[] packId, StickerPack p) {
        stickerPacks.put(hex(packId), p);
    }

    public StickerPack getStickerPack(byte[] packId) {
        return stickerPacks.get(hex(packId));
    }

    public void uploadBackup(String aci, byte[] data) {
        blobs.put("backup/" + aci, data.clone());
    }

    /**
     * An ACI the server never saw gets a device 1 queue on first use, so sends to any ACI succeed
     * here, whereas the Signal service refuses messages to accounts that are not registered.
     */
    private Map<Integer, BlockingQueue<Envelope>> devicesOf(String aci) {
        return devices.computeIfAbsent(aci, a -> new ConcurrentHashMap<>(Map.of(1, new LinkedBlockingQueue<>())));
    }

    private static String hex(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }
}

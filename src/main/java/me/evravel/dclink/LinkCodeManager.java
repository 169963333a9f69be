package me.evravel.dclink;

import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class LinkCodeManager {

    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private final SecureRandom random = new SecureRandom();
    private final ConfigManager configManager;

    /**
     * Config values are read on every call, so a reload takes effect on the next code without
     * rebuilding this manager.
     */
    private int codeLength() { return configManager.config().getInt("CodeLength", 6); }
    /**
     * The minutes are widened to long before the multiply, so the default 15 gives 900,000 ms with
     * no int overflow.
     */
    private long codeExpiryMs() { return configManager.config().getInt("CodeExpiryMinutes", 15) * 60_000L; }
    private long cooldownMs() { return configManager.config().getInt("CooldownSeconds", 30) * 1_000L; }

    /**
     * Keyed by code, not by Discord id, so one user may hold several live codes if the cooldown
     * lets them issue again.
     */
    private final Map<String, PendingCode> pendingCodes = new ConcurrentHashMap<>();
    private final Map<String, Long> cooldowns = new ConcurrentHashMap<>();
    private final Map<String, AttemptEntry> connectAttempts = new ConcurrentHashMap<>();

    public LinkCodeManager(ConfigManager configManager) {
        this.configManager = configManager;
    }

    public int codeExpiryMinutes() {
        return configManager.config().getInt("CodeExpiryMinutes", 15);
    }

    // A code waiting to be redeemed by a Minecraft player
    public static class PendingCode {

        public final String discordId;
        public final long expires;

        public PendingCode(String discordId, long expires) {
            this.discordId = discordId;
            this.expires = expires;
        }

    }

    // Result of attempting to issue a link code to a Discord user
    public static class IssueResult {

        public final boolean ok;
        public final String reason;     // null when ok, otherwise "linked" or "cooldown"
        public final String code;       // null when not ok

        private IssueResult(boolean ok, String reason, String code) {
            this.ok = ok;
            this.reason = reason;
            this.code = code;
        }

        public static IssueResult success(String code) {
            return new IssueResult(true, null, code);
        }

        public static IssueResult failure(String reason) {
            return new IssueResult(false, reason, null);
        }

    }

    // Generate a unique short alphanumeric code
    private String generateCode() {
        // Retries until the candidate is not already pending; with a length of zero or less every
        // candidate is the empty string and this never ends once one empty code is pending.
        while (true) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < codeLength(); i++) {
                sb.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
            }
            String candidate = sb.toString();
            if (!pendingCodes.containsKey(candidate)) {
                return candidate;
            }
        }
    }

    // Drop any codes that have passed their expiry
    public void cleanupExpired() {
        long now = System.currentTimeMillis();
        // Strictly less than, so a code whose expiry equals now is still kept for this pass.
        pendingCodes.entrySet().removeIf(e -> e.getValue().expires < now);
    }

    // Try to issue a link code for a Discord user
    // Cooldown and 'already linked' checks happen before we touch pendingCodes
    public IssueResult issueLinkCode(String discordId, boolean alreadyLinked) {
        // The cooldown is checked before the linked flag, so a linked user inside the cooldown
        // gets "cooldown", not "linked".
        Long lastUse = cooldowns.get(discordId);
        if (lastUse != null && (System.currentTimeMillis() - lastUse) < cooldownMs()) {
            return IssueResult.failure("cooldown");
        }
        if (alreadyLinked) {
            return IssueResult.failure("linked");
        }
        // Expired codes are pruned first, so their strings can be handed out again by the
        // uniqueness check.
        cleanupExpired();
        String code = generateCode();
        pendingCodes.put(code, new PendingCode(discordId, System.currentTimeMillis() + codeExpiryMs()));
        // The cooldown starts only on success; rejected requests never refresh it.
        cooldowns.put(discordId, System.currentTimeMillis());
        return IssueResult.success(code);
    }

    // Look up a pending code without consuming it
    public PendingCode peekCode(String code) {
        // Pruning before the lookup means an expired code reads as null even if no issue call has
        // run since it expired.
        cleanupExpired();
        return pendingCodes.get(code);
    }

    // Remove a pending code after it has been redeemed
    public void removeCode(String code) {
        // Removing an unknown or already removed code does nothing, so a double redeem is harmless
        // here.
        pendingCodes.remove(code);
    }

    // Tracks recent failed connect attempts for a single Minecraft player
    private static class AttemptEntry {

        /**
         * Failures counted in the current window; reset only when a new window starts or the entry
         * is cleared.
         */
        int count;
        long windowStart;
        long lockedUntil;

    }

    // Whether a player is free to attempt another link right now or, if not, how many seconds they have to wait
    public static class AttemptCheck {

        public final boolean allowed;
        public final long lockedSeconds;

        private AttemptCheck(boolean allowed, long lockedSeconds) {
            this.allowed = allowed;
            this.lockedSeconds = lockedSeconds;
        }
    }

    // Check whether this player is currently locked out from connecting
    public AttemptCheck checkConnectAttempt(String uuidStr) {
        // With the limiter off every player is allowed, even one still holding an earlier lock.
        if (!configManager.config().getBoolean("ConnectAttemptLimiterEnabled", true)) {
            return new AttemptCheck(true, 0);
        }
        AttemptEntry entry = connectAttempts.get(uuidStr);
        if (entry != null && entry.lockedUntil > System.currentTimeMillis()) {
            // Rounded up, so 1,200 ms left reports 2 seconds and never 0 while still locked.
            long secondsLeft = (long) Math.ceil((entry.lockedUntil - System.currentTimeMillis()) / 1000.0);
            return new AttemptCheck(false, secondsLeft);
        }
        return new AttemptCheck(true, 0);
    }

    // Record a failed link attempt, locking the player out if they've exceeded the window's max attempts
    public void recordFailedConnectAttempt(String uuidStr) {
        if (!configManager.config().getBoolean("ConnectAttemptLimiterEnabled", true)) {
            return;
        }
        long now = System.currentTimeMillis();
        // The window starts at the first failure, not a sliding range; a failure more than 60 s
        // after that starts a fresh count.
        long windowMs = configManager.config().getInt("ConnectAttemptLimiterWindowSeconds", 60) * 1000L;
        int maxAttempts = configManager.config().getInt("ConnectAttemptLimiterMaxAttempts", 5);
        long lockoutMs = configManager.config().getInt("ConnectAttemptLimiterLockoutSeconds", 60) * 1000L;

        AttemptEntry entry = connectAttempts.get(uuidStr);
        if (entry == null || now - entry.windowStart > windowMs) {
            entry = new AttemptEntry();
            entry.windowStart = now;
            connectAttempts.put(uuidStr, entry);
        }
        entry.count++;
        // With the default 5, the fifth failure in a window sets the lock, and every further
        // failure while locked pushes it later.
        if (entry.count >= maxAttempts) {
            entry.lockedUntil = now + lockoutMs;
        }
    }

    // Reset the failed-attempt counter for a player
    public void clearConnectAttempts(String uuidStr) {
        connectAttempts.remove(uuidStr);
    }

    // A one-time on-join verification code for a player who isn't linked yet
    public static class PendingVerification {

        public final UUID uuid;
        public final String username;
        public final long expires;

        public PendingVerification(UUID uuid, String username, long expires) {
            this.uuid = uuid;
            this.username = username;
            this.expires = expires;
        }

    }

    private final Map<String, PendingVerification> pendingVerifications = new ConcurrentHashMap<>();

    // Drop any verification codes that have passed their expiry
    public void cleanupExpiredVerifications() {
        long now = System.currentTimeMillis();
        pendingVerifications.entrySet().removeIf(e -> e.getValue().expires < now);
    }

    // Generate a fresh on-join verification code for a player who isn't currently linked
    public String issueVerificationCode(UUID uuid, String username) {
        // Pruned first so expired verification codes can be reused; these codes live in their own
        // map and may equal a link code.
        cleanupExpiredVerifications();
        while (true) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < codeLength(); i++) {
                sb.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
            }
            String candidate = sb.toString();
            if (!pendingVerifications.containsKey(candidate)) {
                pendingVerifications.put(candidate,
                        new PendingVerification(uuid, username, System.currentTimeMillis() + codeExpiryMs()));
                return candidate;
            }
        }
    }

    /**
     * Returns null for unknown or expired codes; the entry is left in place until
     * removeVerification is called.
     */
    public PendingVerification peekVerification(String code) {
        cleanupExpiredVerifications();
        return pendingVerifications.get(code);
    }

    public void removeVerification(String code) {
        pendingVerifications.remove(code);
    }

}

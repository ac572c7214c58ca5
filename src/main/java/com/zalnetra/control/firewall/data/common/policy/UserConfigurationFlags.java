/*
 * Packs eleven booleans into one int bitmask and tests single bits of such a mask.
 * getUserConfigurationFlags ORs in one constant per true argument, and each is-method checks that
 * one bit is set. Both sides use the same private constants, so a value built here reads back bit
 * for bit. DataPolicyFileWriter uses the packing for its user configuration section in policy
 * versions 2 and 3.
 */
package com.zalnetra.control.firewall.data.common.policy;

@Deprecated
public final class UserConfigurationFlags
{
   private UserConfigurationFlags()
   {
   }   
   
   /**
    * Each true argument adds a distinct power of two, so the result is a plain sum. For example,
    * only usageEnabled and userBlockMalicious true give 1 | 1024 = 1025, and all false give 0.
    */
   public static int getUserConfigurationFlags
      (
      final boolean usageEnabled,
      final boolean vpnCapEnabled,
      final boolean vpnWhitelistEnabled,
      final boolean vpnBlacklistEnabled,
      final boolean accountTrial,
      final boolean accountSecurity,
      final boolean userBlockMalicious,
      final boolean userBlockObjectionable,
      final boolean userSendThreatData,
      final boolean quietMode,
      final boolean transientNotificationCategoryBlocks
      )
   {
      return
         (usageEnabled ? ACCOUNT_VPN_USAGE_ANALYSIS : 0)
         |
         (vpnCapEnabled ?  ACCOUNT_VPN_CAP : 0)
         |
         (vpnWhitelistEnabled ? ACCOUNT_VPN_WHITELIST : 0)
         |
         (vpnBlacklistEnabled ?  ACCOUNT_VPN_BLACKLIST : 0)
         |
         (accountTrial ?  ACCOUNT_TRIAL_MASK : 0)
         |
         (accountSecurity ?  ACCOUNT_SECURITY : 0)
         |
         (userBlockMalicious ?  BLOCK_MALICIOUS : 0)
         |
         (userBlockObjectionable ?  BLOCK_OBJECTIONABLE : 0)
         |
         (userSendThreatData ?  SEND_THREAT_DATA : 0)
         |
         (quietMode ?  QUIET_MODE : 0)
         |
         (transientNotificationCategoryBlocks ?  TRANSIENT_NOTIFICATION_CATEGORY_BLOCKS : 0)
         ;
   }   

   /**
    * Each test ignores every other bit, so isVpnWhitelistFlag(DEFAULT_VALUE) is true while
    * isTrialAccountFlag(DEFAULT_VALUE) is false.
    */
   public static boolean isVpnWhitelistFlag(final int value)
   {
      return (value & ACCOUNT_VPN_WHITELIST) != 0;
   }   
   
   public static boolean isVpnBlacklistFlag(final int value)
   {
      return (value & ACCOUNT_VPN_BLACKLIST) != 0;
   }
   
   public static boolean isTrialAccountFlag(final int value)
   {
      return (value & ACCOUNT_TRIAL_MASK) != 0;
   }   

   public static boolean isSecurityAccountFlag(final int value)
   {
      return (value & ACCOUNT_SECURITY) != 0;
   }   


   public static boolean isVpnCapFlag(final int value)
   {
      return (value & ACCOUNT_VPN_CAP) != 0;
   }

   public static boolean isVpnUsageAnalysisFlag(final int value)
   {
      return (value & ACCOUNT_VPN_USAGE_ANALYSIS) != 0;
   }

   public static boolean isBlockMaliciousEnabled(final int value)
   {
      return (value & BLOCK_MALICIOUS) != 0;
   }

   public static boolean isBlockObjectionableEnabled(final int value)
   {
      return (value & BLOCK_OBJECTIONABLE) != 0;
   }

   public static boolean isSendThreatData(final int value)
   {
      return (value & SEND_THREAT_DATA) != 0;
   }

   public static boolean isQuietMode(final int value)
   {
      return (value & QUIET_MODE) != 0;
   }
   
   public static boolean isTransientNotificationCategoryBlocks(final int value)
   {
      return (value & TRANSIENT_NOTIFICATION_CATEGORY_BLOCKS) != 0;
   }
   
   /**
    * The low four bits hold the VPN settings. The values 16 through 128 are not assigned here, and
    * the remaining flags start at 256.
    */
   private static final int ACCOUNT_VPN_USAGE_ANALYSIS = 1;

   private static final int ACCOUNT_VPN_CAP = 2;   
   
   private static final int ACCOUNT_VPN_WHITELIST = 4;

   private static final int ACCOUNT_VPN_BLACKLIST = 8;

   /**
    * DEFAULT_VALUE is 2 | 4 | 8 = 14: cap, whitelist and blacklist on, usage analysis and every
    * higher flag off.
    */
   public static final int DEFAULT_VALUE = ACCOUNT_VPN_CAP | ACCOUNT_VPN_WHITELIST |  ACCOUNT_VPN_BLACKLIST;

   private static final int ACCOUNT_TRIAL_MASK = 256;
   
   private static final int ACCOUNT_SECURITY = 512;
   
   /**
    * All flags fit in the low 15 bits, well clear of the int sign bit.
    */
   private static final int BLOCK_MALICIOUS = 1024;
   private static final int BLOCK_OBJECTIONABLE = 2048;
   private static final int SEND_THREAT_DATA = 4096;
   private static final int QUIET_MODE = 8192;
   private static final int TRANSIENT_NOTIFICATION_CATEGORY_BLOCKS = 16384;
}

/*
 * Serialises one data policy into a tagged binary stream: open writes the file magic through
 * begin, add writes a series of sections, and closeFile calls end. Each section starts with an
 * 8-byte header made of a 4-byte tag and a 4-byte count. For the configuration sections the count
 * is a byte length; for descriptors, IPv4 nodes and domains it is an entry count. The policy
 * version passed to add chooses which configuration sections appear and whether descriptor alarm
 * fields are written. It also decides whether IPv4 and domain values are rewritten into the older
 * control-type encoding by translateControlTypeToOld before output.
 */
package com.zalnetra.control.firewall.data.common.policy;

import com.zalnetra.control.firewall.common.ConfigurationFlags;
import com.zalnetra.control.firewall.common.NewControlType;
import com.zalnetra.control.firewall.common.PrivacyFlags;
import com.zalnetra.control.firewall.common.UsagePolicyDescriptor;
import com.zalnetra.control.firewall.common.control.domain.ServerNameMatcher;
import com.zalnetra.control.firewall.common.control.ipv4.IPv4TreeNode;
import com.zalnetra.control.firewall.data.common.file.ZalnetraBinaryFileWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.Deflater;

public final class DataPolicyFileWriter extends ZalnetraBinaryFileWriter
{
   /**
    * Section tags; the _OLD variants mark IPv4 and domain sections whose values use the
    * pre-version-4 control-type encoding.
    */
   private static final int TAG_IPV4NODE_OLD                = 0x49503430;    // IP40
   private static final int TAG_IPV4NODE                    = 0x49503431;    // IP41
   private static final int TAG_DOMAIN_OLD_UTF8             = 0x4E6D3130;    // Nm10
   private static final int TAG_DOMAIN_UTF8                 = 0x4E6D3131;    // Nm11
   private static final int TAG_USAGE_DESCRIPTORS           = 0x506C4473;    // PlDs
   private static final int TAG_PERIOD_DELTA                = 0x446C7448;    // DltH
   private static final int TAG_CONFIGURATION               = 0x63666731;    // cfg1
   private static final int TAG_USER_CONFIGURATION          = 0x63666730;    // cfg0
   private static final int TAG_ACCOUNT_CONFIGURATION       = 0x61636374;    // acct
   
   
   // file type magic written at the start of the file
   private static final int MAGIC_VALUE             = 0x55503130;  // UP10
   
   
   public DataPolicyFileWriter()
   {
      // Each writer creates its own Deflater, so two writer instances never share one compressor's
      // state.
      super(new Deflater(), Deflater.DEFAULT_COMPRESSION);
   }
   
   /**
    * Open the output stream.
    *
    * @param outputStream the stream to write the results to.
    * @throws IOException if an io error occurs.
    */
   public void open(OutputStream outputStream) throws IOException
   {
      begin(MAGIC_VALUE, outputStream);
   }
   
   /**
    * Writes the sections in a fixed order (configuration, period delta, usage descriptors, IPv4
    * tree, domains) and then flushes, so configuration sections always come first whatever the
    * version.
    */
   public void add
      (
      int policyVersion,
      long accountID,
      ConfigurationFlags configFlags,
      PrivacyFlags privacyFlags,
      long maliciousBlocks,
      long objectionableBlocks,
      int  periodDelta,
      UsagePolicyDescriptor[]  descriptors,
      IPv4TreeNode ipv4Tree,
      List<DataPolicyFileWriter.DomainChecker> domains
      ) throws IOException
   {
      try
      {
         // Version 4 and above write one combined TAG_CONFIGURATION section. Versions 2 and 3
         // write the user flags section, and version 3 also adds the account section, so version 3
         // emits TAG_USER_CONFIGURATION then TAG_ACCOUNT_CONFIGURATION. Versions 0 and 1 emit no
         // configuration at all.
         if (policyVersion > 3)
         {
            putConfiguration(accountID, configFlags, privacyFlags, maliciousBlocks, objectionableBlocks);
         }
         else
         {
            if (policyVersion > 1)
            {
               putUserConfiguration(configFlags, privacyFlags, maliciousBlocks, objectionableBlocks);
            }

            if (policyVersion > 2)
            {
               putAccountConfiguration(accountID);
            }
         }
         
         putPeriodDelta(periodDelta);
         putDescriptors(policyVersion, descriptors);
         addIPv4Tree(policyVersion, ipv4Tree);
         // The IPv4 tree is written for every version, but domains only from version 1 on.
         if (policyVersion > 0)
            addDomains(policyVersion, domains);
         flush();
      }
      catch (IOException e)
      {
         throw e;
      }
   }

   /**
    * Writes only the common 8-byte header; each caller reserves space for its own body afterwards.
    */
   private void putTagHeader(int tag, int count) throws IOException
   {
      ensureRemaining(8);
      putInt(tag);
      putInt(count);
   }

   private void putConfiguration (long accountID, ConfigurationFlags configFlags, PrivacyFlags privFlags, long maliciousBlocks, long objectionableBlocks)  throws IOException
   {
      // The count is the body size in bytes: 8 for the account ID, 4 each for the two flag words
      // and 8 each for the two block counters, 32 in total, which the following ensureRemaining
      // also reserves. Both flag objects must be non-null here because getFlags is called on them
      // directly.
      putTagHeader(TAG_CONFIGURATION, 4*8 );{
         
         ensureRemaining(4*8);putLong(accountID);

         putInt(configFlags.getFlags());
         putInt(privFlags.getFlags());
         putLong(maliciousBlocks);
         putLong(objectionableBlocks);

      }
   }
    
   private void putUserConfiguration
      (
      ConfigurationFlags configFlags,
      PrivacyFlags privFlags,
      long maliciousBlocks,
      long objectionableBlocks
      )  throws IOException
   {
      // Without either flag object nothing is written, not even the tag, so the section is simply
      // absent from the file.
      if( configFlags == null || privFlags == null )
         return;

      // The block counters only contribute whether they are nonzero, so a count of 7 and a count
      // of 1 set the same bit.
      final int flags = UserConfigurationFlags.getUserConfigurationFlags
         (
         privFlags.isVpnSendDetailedUsageData(),
         configFlags.isVpnCapEnabled(), 
         configFlags.isVpnWhitelistEnabled(),
         configFlags.isVpnBlacklistEnabled(),
         configFlags.isTrialAccount(),
         configFlags.isVpnSecurityEnabled(),
         maliciousBlocks != 0,
         objectionableBlocks != 0,
         privFlags.isVpnSendThreatData(),
         configFlags.getQuietMode(),
         configFlags.getTransientNotificationCategoryBlocks()
         );
      
      putTagHeader(TAG_USER_CONFIGURATION, 1 * 4 );
      ensureRemaining(4 * 1);
      putInt(flags);
   }

   private void putAccountConfiguration (final long accountID)  throws IOException
   {
      // A count of 2*4 is the byte size of the single long that follows.
      putTagHeader(TAG_ACCOUNT_CONFIGURATION, 2*4 );
      ensureRemaining(2*4);putLong  (accountID);
   }

   /**
    * Unlike the other sections, the value sits in the header's count slot, so this section is just
    * 8 bytes with no body.
    */
   private void putPeriodDelta(int deltaInSeconds) throws IOException
   {
      ensureRemaining(8);
      putInt(TAG_PERIOD_DELTA);
      putInt(deltaInSeconds);
   }

   
   private void putDescriptors(int policyVersion, UsagePolicyDescriptor[] descriptors)
      throws IOException
   {
      // Here the header count is the number of descriptors, not a byte size; an empty array writes
      // a header with count 0.
      putTagHeader(TAG_USAGE_DESCRIPTORS, descriptors.length);

      // put the actual descriptors.
      for (int i=0; i<descriptors.length; i++)
      {
         final UsagePolicyDescriptor descriptor = descriptors[i];

         ensureRemaining(4);

         // write out the network identifiers.
         putInt(descriptor.getNetworkIdentifiers().length);
         for (int x=0; x<descriptor.getNetworkIdentifiers().length; x++)
         {
            putString(descriptor.getNetworkIdentifiers()[x], false);
         }


         // Version 4 and later add 28 bytes per descriptor: an int fixed at -1, the security and
         // compliance block counts as longs, then the warn level and the extra alarm level step as
         // ints.
         if (policyVersion >= 4)
         {
            final int  alarmLevels     = -1;


            ensureRemaining(4*7);
            putInt(alarmLevels);
            putLong(descriptor.getSecurityBlocks());
            putLong(descriptor.getComplianceBlocks());
            putInt(descriptor.getWarnLevel());
            putInt(descriptor.getExtraAlarmLevelStep());
         }



         // put the restart information.
         ensureRemaining(4);
         // The restart list is length-prefixed, and it is followed by the base restart increment
         // (int) and the limit (long), the 12 bytes reserved below.
         final int[] restarts = descriptor.getPeriodRestarts().getRestarts();
         putInt(restarts.length);
         for (int x=0; x<restarts.length; x++)
         {
            ensureRemaining(4);
            putInt(restarts[x]);
         }

         ensureRemaining(12);
         putInt(descriptor.getPeriodRestarts().getBaseRestartIncrement());
         putLong(descriptor.getLimit());
      }
   }

   private void addIPv4Tree(final int policyVersion, IPv4TreeNode tree) throws IOException
   {
      // A null tree writes no IPv4 section at all.
      if (tree == null)
         return;

      // serialise the tree into a long array.
      final int treeArraySize = tree.realNodeSize();
      // realNodeSize gives how many longs serialise fills from index 0; the header count is this
      // array length, with one 8-byte entry per node.
      final long array[] = new long[treeArraySize];
      tree.serialise(array, 0);
      
      
      // versions before 4 use the old tag and the old control type encoding
      final boolean old = policyVersion < 4;
      
      putTagHeader(old ? TAG_IPV4NODE_OLD : TAG_IPV4NODE, array.length);
         
      for (int i=0; i< array.length; i++)
      {
         ensureRemaining(8);

         final long encoded = array[i];

         final int address = IPv4TreeNode.address(encoded);
         final int prefix  = IPv4TreeNode.prefixLength(encoded);
         // Each long is split into address, prefix length and value so that only the value can be
         // translated for old versions; the three parts are then encoded again for every entry.
         int value   = IPv4TreeNode.value(encoded);
         
         if (old) // translate new flags to old
            value = translateControlTypeToOld(policyVersion, value);
         
         putLong(IPv4TreeNode.encode(address, prefix, value));
      }
   }

   private void addDomains(int policyVersion, List<DataPolicyFileWriter.DomainChecker> checkers) throws IOException
   {
      // No tag is written for a null or empty list, so the file has no domain section in that
      // case.
      if( checkers == null || checkers.isEmpty() ){
         return;
      }

      final int count = checkers.size();
      
      // versions before 4 use the old tag and the old control type encoding
      final boolean old = policyVersion < 4;
      
      putTagHeader(old ? TAG_DOMAIN_OLD_UTF8 : TAG_DOMAIN_UTF8, count);
      for (int i=0; i < count; i++)
      {
         final DomainChecker checker = checkers.get(i);
         
         // put the domain label.
         final ServerNameMatcher matcher = checker.matcher;
         final byte[] array = matcher.getBytes();
         // Each entry is a 2-byte label length, the label bytes, then a 4-byte value; an 11-byte
         // label takes 17 bytes.
         ensureRemaining(2 + array.length + 4);
         putShort((short) array.length);
         putBytes(array);
         
         int value = checker.value;
         if (old) // translate new flags to old
            value = translateControlTypeToOld(policyVersion, value);
         // The top bit is ORed in after any translation, so it marks subdomain matching in both
         // the old and the new encodings.
         if ( matcher.isIncludeAllSubdomains() ){
            value = (value | 0x80000000);
         }

         // put the classification
         putInt(value);
      }
   }

      
   public void closeFile() throws IOException
   {
      end();
   }

   /**
    * Builds the old-style value from zero instead of editing the new one. Any security blacklist
    * or objectionable marking ORs in classifications 0, 1 and 2 (not strict), and only versions
    * below 3 also get bit 0x00010000.
    */
   public static int translateControlTypeToOld(int policyVersion, final int value)
   {
      int accountFlags = 0;

      // Security blacklist
      if( NewControlType.isSecurityBlacklist(value) || NewControlType.isObjectionable(value) ){
         accountFlags |= ControlType.getClassification(0,false); 
         accountFlags |= ControlType.getClassification(1,false); 
         accountFlags |= ControlType.getClassification(2,false); 
         if (policyVersion < 3)
            accountFlags |= 0x00010000;  // old flag for security blacklist
      }
           
      // for each control context, map its bits onto the old classification
      for (int context=0; context<3; context++)
      {
         int privacyControl = NewControlType.getContextControlType(value, context);
         // Contexts map crosswise onto old classifications: context 0 to 2, context 1 to 0,
         // context 2 to 1. For example a context 0 control of 3 has both bits set, so it ORs
         // getClassification(2, false) and getClassification(2, true).
         final int classification = (context == 0) ? 2 : ((context == 2) ? 1 : 0);
          
         if ((privacyControl & 2)!=0)
            accountFlags |= ControlType.getClassification(classification, false);
         if ((privacyControl & 1)!=0)
            accountFlags |= ControlType.getClassification(classification, true);
      }
      return accountFlags;
   }
   
   /**
    * Pairs a domain matcher with its new-format control value; addDomains reads both
    * package-private fields directly.
    */
   public static final class DomainChecker
   {
      public DomainChecker(ServerNameMatcher matcher, int value)
      {
         this.matcher = matcher;
         this.value = value;
      }

      final ServerNameMatcher matcher;
      final int value;
   }
}

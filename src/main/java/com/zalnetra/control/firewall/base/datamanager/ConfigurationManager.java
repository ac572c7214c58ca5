/*
 * Holds the firewall's current configuration and keeps it in step with the server.
 * fetchNewConfiguration downloads a configuration over HTTPS into a fresh file from
 * ConfigurationFiles. It checks the file's size and that ConfigurationFileParser can read it, then
 * calls loadConfiguration. loadConfiguration takes the newest readable configuration file, else
 * the offline policy file, else defaults, and copies the parsed values into this object's fields,
 * turning site descriptors into an IPv4 tree and a list of server name rules.
 * getIPv4Classification and setHostNameClassification then read those structures; a load replaces
 * them outright, while the flag objects and the zone array are updated in place.
 */
package com.zalnetra.control.firewall.base.datamanager;

import android.util.Log;

import com.zalnetra.control.firewall.common.AppDescriptor;
import com.zalnetra.control.firewall.common.ConfigurationFlags;
import com.zalnetra.control.firewall.common.DynamicSecurityCategories;
import com.zalnetra.control.firewall.common.InternalControlType;
import com.zalnetra.control.firewall.common.PeriodsTimeline;
import com.zalnetra.control.firewall.common.PrivacyFlags;
import com.zalnetra.control.firewall.common.QuarantinePolicyDescriptor;
import com.zalnetra.control.firewall.common.SitesDescriptor;
import com.zalnetra.control.firewall.common.TLSSecurity;
import com.zalnetra.control.firewall.common.UsagePolicyDescriptor;
import com.zalnetra.control.firewall.common.control.domain.ServerNameMatcher;
import com.zalnetra.control.firewall.common.control.ipv4.IPv4Matcher;
import com.zalnetra.control.firewall.common.control.ipv4.IPv4Tree;
import com.zalnetra.control.firewall.common.id.ServerNameDecoder;
import com.zalnetra.control.firewall.data.common.configuration.ConfigurationFileParser;
import com.zalnetra.control.firewall.data.common.configuration.ConfigurationFiles;
import com.zalnetra.control.firewall.data.common.policy.DataPolicyFileReader;
import com.zalnetra.control.firewall.data.common.tagged.InvalidTaggedBinaryFileException;
import com.zalnetra.util.score.OSVersionChecker;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

public final class ConfigurationManager {
	static protected final String LOG_TAG="VPN.M.Config";


	/**
	 * Device details supplied by the caller; the whole object is handed to
	 * ZalnetraWebServices.configurationConnection with each fetch.
	 */
	public interface DeviceInfo {
		public String getDeviceManufacturer();
		public String getDeviceModel();
		public String getOSVersion();
		public String getOSVersionPatch();
		public int getAndroidAPI();
		public String getAppVersion();

		public String getSimMobileNetworkIdentifier();
		public String getCurrentMobileNetworkIdentifier();
	}

	/**
	 * Supplies the key used to request a configuration; a null key makes fetchNewConfiguration
	 * return without doing anything.
	 */
	public interface DeviceKeySource {
		public String getDeviceKey();
	}
	/**
	 * notified when a configuration has been loaded by ConfigurationManager.
	 */
	public interface ConfigurationChangedListener {
		/**
		 * Called only after a configuration file or the offline policy file loads successfully,
		 * not when loadConfiguration falls back to defaults.
		 */
		public void configurationUpdated();
	}

	private final DeviceInfo deviceInfo;

	/**
	 * Overwritten by each successful load from either a configuration file or the policy file;
	 * left unchanged when defaults are applied.
	 */
	private long accountId;
	private final File policyFile;
	private final DeviceKeySource deviceKeySource;
	private final ConfigurationFiles configurationFiles;
    private final boolean runningInVPN;


    public ConfigurationManager(DeviceInfo deviceInfo, DeviceKeySource deviceKeySource, File policyDir, File configurationDirectory, boolean runningInVPN) {
		Log.i(LOG_TAG, "new ConfigurationManager(...)");

        this.deviceInfo=deviceInfo;
		// With no policy directory there is no offline fallback, and loadConfiguration goes
		// straight from configuration files to defaults.
		this.policyFile= (policyDir!=null)? new File(policyDir, "policy") : null;
		this.deviceKeySource=deviceKeySource;

		// The directory must exist before ConfigurationFiles hands out file names in it.
		configurationDirectory.mkdirs();
		configurationFiles=new ConfigurationFiles(configurationDirectory);

		this.runningInVPN=runningInVPN;
	}

	public DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}

	public long getLastConfigurationUpdate() {
		return configurationFiles.getLastConfigurationUpdate();
	}

	/**
	 * These flag objects are final and only ever updated through setFlags, so references obtained
	 * from the getters stay valid across reloads.
	 */
	final private ConfigurationFlags configurationFlags=new ConfigurationFlags();
	final private PrivacyFlags privacyFlags=new PrivacyFlags();
	private long deviceId;
	private String deviceName;
	private String accountName;
    private long securityBlocks;
    private long complianceBlocks;

    // if null, no adjustment is applied (100%)
    private DataUsageAdjuster dataUsageBytesAdjustment=null;

    // standard PeriodsTimelines
    private PeriodsTimeline monthsTimeline=PeriodsTimeline.DEFAULT_MONTH_TIMELINE;
    private PeriodsTimeline daysTimeline=PeriodsTimeline.DEFAULT_DAY_TIMELINE;

	// IP address and domain classification
	private IPv4Tree ipv4Tree;
	/**
	 * Every rule is tested for every host name and all matches are combined, so order affects only
	 * the order in which TLS verification rules are collected.
	 */
	private ArrayList<ServerNameRule> serverNameRules=new ArrayList<>();

	/**
	 * One slot per policy zone; loadConfiguration refills slots 0 to 2 with defaults and clears 3
	 * and 4 before applying parsed descriptors.
	 */
	final private UsagePolicyDescriptor policyZoneDescriptors[]=new UsagePolicyDescriptor[5];

    // TLS security info
	private TLSSecurity tlsSecurity=TLSSecurity.ALL_ALLOWED;

	// compliance
	private OSVersionChecker osVersionChecker=null;
	/**
	 * Set only when a configuration file loads; stays null after a policy-file or default load
	 * because loadConfiguration clears it at the start.
	 */
	private ArrayList<AppDescriptor> appDescriptors;
	private QuarantinePolicyDescriptor quarantinePolicyDescriptor=null;

	public ConfigurationFlags getConfigurationFlags() {
		return configurationFlags;
	}

	public PrivacyFlags getPrivacyFlags() {
		return privacyFlags;
	}

	long getAccountId() {
		return accountId;
	}

    public long getDeviceId() {
        return deviceId;
    }

	public String getDeviceName() {
		return deviceName;
	}

	public String getAccountName() {
		return accountName;
	}

    public long getSecurityBlocks() {
        return securityBlocks;
    }
    public long getComplianceBlocks() {
        return complianceBlocks;
    }

    DataUsageAdjuster getDataUsageBytesAdjustment() {
        return dataUsageBytesAdjustment;
    }


    public PeriodsTimeline getMonthsTimeline() {
        return monthsTimeline;
    }

    public PeriodsTimeline getDaysTimeline() {
        return daysTimeline;
    }

    /**
     * Returns the live array itself, so callers see each reload's in-place replacements.
     */
    public UsagePolicyDescriptor[] getPolicyZoneDescriptors() {
        return policyZoneDescriptors;
    }

    public TLSSecurity getTLSSecurity() {
        return tlsSecurity;
    }

	public OSVersionChecker getOSVersionChecker() {
		return osVersionChecker;
	}

	public ArrayList<AppDescriptor> getAppDescriptors() {
		return appDescriptors;
	}

	public QuarantinePolicyDescriptor getQuarantinePolicyDescriptor() {
		return quarantinePolicyDescriptor;
	}

	public boolean isQuarantineBlocksBusinessApps() {
		// False when no quarantine policy is loaded.
		return quarantinePolicyDescriptor!=null && quarantinePolicyDescriptor.blockBusinessApps;
	}

	/**
	 * Scales byte counts by a factor held in 1/256ths; loadConfiguration uses null rather than an
	 * instance for the 256 (100%) case.
	 */
	public static final class DataUsageAdjuster {
        private final int adjustment;
        DataUsageAdjuster(int adjustment) {
            this.adjustment=adjustment;
        }

        /**
         * Multiplying before dividing keeps the fraction: with adjustment 192, 1000 bytes become
         * 1000*192/256 = 750.
         */
        public long adjust(long actualDataUsed) {
            // adjustment is expressed in 1/256ths
            return actualDataUsed*adjustment/256;
        }
    }


	/**
	 * Pairs one server name matcher with the classification bits, security category flags and
	 * optional TLS verification rules that apply when it matches.
	 */
	public static final class ServerNameRule {

		private final ServerNameMatcher serverNameMatcher;
		private final int classification;
		private final long securityCategoriesFlags;
		private final SitesDescriptor.TLSVerificationRule[] tlsVerificationRules;

		public ServerNameRule(ServerNameMatcher serverNameMatcher, int classification, long securityCategoriesFlags, SitesDescriptor.TLSVerificationRule[] tlsVerificationRules) {
			this.serverNameMatcher=serverNameMatcher;
			this.classification=classification;
			this.securityCategoriesFlags=securityCategoriesFlags;
			this.tlsVerificationRules=tlsVerificationRules;
		}

		public ServerNameRule(ServerNameMatcher serverNameMatcher, int classification) {
			// A rule built this way carries no security categories and no TLS verification rules.
			this(serverNameMatcher, classification, 0, null);
		}

		public boolean match(ServerNameDecoder serverNameDecoder) {
			return serverNameMatcher.match(serverNameDecoder);
		}

		public ServerNameMatcher getMatcher() {
			return serverNameMatcher;
		}

		public int getClassification() {
			return classification;
		}

		public long getSecurityCategoriesFlags() {
			return securityCategoriesFlags;
		}

		public SitesDescriptor.TLSVerificationRule[] getTLSVerificationRules() {
			return tlsVerificationRules;
		}
	}

	/**
	 * Reusable accumulator for one host name lookup; setHostNameClassification resets it and then
	 * merges every matching rule into it.
	 */
	public static final class HostNameClassification {
		int classification;
		long securityCategoriesFlags;
		boolean enforceTLSVerificationRules;
		/**
		 * Kept in the object and cleared on reset, so repeated lookups reuse one list instead of
		 * allocating a new one.
		 */
		final ArrayList<SitesDescriptor.TLSVerificationRule> tmpTLSVerificationRules=new ArrayList<>();

		public void reset() {
			classification=0;
			securityCategoriesFlags=0;
			enforceTLSVerificationRules=false;
			tmpTLSVerificationRules.clear();
		}

		public void add(int classification, long securityCategoriesFlags, SitesDescriptor.TLSVerificationRule[] tlsVerificationRules) {
			// Merging is a bitwise OR, so a host matched by a whitelist rule and a blacklist rule
			// carries both bits.
			this.classification|=classification;
			this.securityCategoriesFlags|=securityCategoriesFlags;
			if (tlsVerificationRules!=null) {
				// A matching rule with a non-null array turns enforcement on even if the array is
				// empty.
				enforceTLSVerificationRules=true;
				for (SitesDescriptor.TLSVerificationRule v : tlsVerificationRules) {
					tmpTLSVerificationRules.add(v);
				}
			}
		}

		public SitesDescriptor.TLSVerificationRule[] getTLSVerificationRules() {
			// Null means no matching rule asked for TLS checks; otherwise a new array, possibly
			// empty, holding the rules from all matches in rule order.
			return enforceTLSVerificationRules?tmpTLSVerificationRules.toArray(new SitesDescriptor.TLSVerificationRule[tmpTLSVerificationRules.size()]):null;
		}
	}

	/**
	 * Returns the classification bits of the tree node found for the address, or 0 when no site
	 * data is loaded or no node is found.
	 */
	int getIPv4Classification(int ip) {
		if (ipv4Tree !=null) {
			IPv4Tree.Node ipNode= ipv4Tree.find(ip);
			if (ipNode!=null) {
				return ipNode.getValue();
			}
		}
		return 0;
	}

	void setHostNameClassification(ServerNameDecoder serverNameDecoder, HostNameClassification hostNameClassification) {
		// Reset first, because add only ORs into the previous values and appends to the previous
		// rule list.
		hostNameClassification.reset();
		for (ServerNameRule r : serverNameRules) {
			if (r.match(serverNameDecoder)) {
				hostNameClassification.add(r.classification, r.securityCategoriesFlags, r.tlsVerificationRules);
			}
		}
	}

	public String getUserKey() {
		return deviceKeySource.getDeviceKey();
	}

    void setBlocks(long securityBlocks, long complianceBlocks) {
        this.securityBlocks=securityBlocks;
        this.complianceBlocks=complianceBlocks;
    }

	/**
	 * fetch the configuration from the server.
	 * 
	 * call from a background thread.
	 * 
	 * @throws IOException
	 */

	public void fetchNewConfiguration() throws IOException {
		fetchNewConfiguration(null);
	}

	void fetchNewConfiguration(ConfigurationChangedListener l) {
		// The key is read again on every fetch rather than cached, so a key that appears later is
		// picked up.
		String userKey=deviceKeySource.getDeviceKey();
		if (userKey==null) {
			Log.w(LOG_TAG, "fetchNewConfiguration aborted: no user key");
			return;
		}

		Log.i(LOG_TAG, "fetchNewConfiguration");
		// A null file ends the call without fetching or reloading.
		File f=configurationFiles.nextFile();
		if (f!=null) {
            HttpsURLConnection conn=null;
            FileChannel out=null;
            InputStream in=null;
			boolean markFileForDeletion=true;
			try {
				// Passes Boolean.TRUE only when running in the VPN, otherwise null.
				conn=ZalnetraWebServices.configurationConnection(userKey, deviceInfo, runningInVPN? Boolean.TRUE:null);
				conn.setRequestMethod("GET");
				conn.connect();
				in=conn.getInputStream();

				int responseCode = conn.getResponseCode();
				String responseMessage = conn.getResponseMessage();
				// Read before the body is consumed; used later to compare against the size of the
				// saved file.
				String expectedResponseLengthHdr=conn.getHeaderField("zalnetra-content-length");

				if (responseCode != HttpURLConnection.HTTP_OK) {
					Log.w(LOG_TAG, "fetchNewConfiguration: responseCode=" + responseCode);
					throw new IOException("Failed to get (" + responseCode + "): " + responseMessage);
				}

				out=FileChannel.open(f.toPath(), StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE);
				ByteBuffer buffer = ByteBuffer.allocate(4096);
				for (;;) {
					// Reads into the backing array after any bytes still left from the previous
					// pass.
					int rc = in.read(buffer.array(), buffer.position(), buffer.capacity());
					if (rc < 0)
						break;
						((Buffer) buffer).limit(buffer.position() + rc);
						((Buffer) buffer).position(0);
						out.write(buffer);
						// compact moves bytes the channel did not take to the front and leaves the
						// position after them for the next read.
						buffer.compact();
					}
					out.close();
                    // Cleared so the finally block does not close the channel a second time.
                    out=null;
					in.close();

					long fileSize=f.length();
					// Both early returns here skip the reload at the end; the file is deleted and
					// the configuration already in memory stays as it was.
					if (fileSize<4) {
						// too short for a possible TaggedBinary block
						f.delete();
						return;
					}
					if (expectedResponseLengthHdr!=null) {
						// verify size
                        try {
                            // A header that does not parse as a number is ignored and the file is
                            // accepted without a size check; a size mismatch, for example 4090
                            // bytes saved against a header of 4096, discards the file.
                            long expectedResponseLength=Long.parseLong(expectedResponseLengthHdr);
                            if (fileSize!=expectedResponseLength) {
                                f.delete();
                                return;
                            }
                            Log.i(LOG_TAG, "fetchNewConfiguration: size check ok");
                        } catch(Exception parseException) {
                            // ignore
                        }
					}
					// parse the file before we accept it as valid
					in=new FileInputStream(f);
					// A parse failure throws into the catch below, which leaves the file marked
					// for deletion.
					new ConfigurationFileParser().read(in);
					Log.i(LOG_TAG, "fetchNewConfiguration: parse check ok");

					// Cleared before fixup so the finally block keeps the accepted file even if a
					// later step throws.
					markFileForDeletion=false;
					File fixedFile=configurationFiles.fixup(f); // may or may not adjust the file name
					Log.i(LOG_TAG, "fetchNewConfiguration: keep=true newFile="+fixedFile+" from "+f);
					// loadConfiguration picks the newest readable file, which should now be this
					// one.
					loadConfiguration(l);
					return;
			} catch (IOException|InvalidTaggedBinaryFileException e) {
				Log.w(LOG_TAG, "fetchNewConfiguration: "+e.getMessage(), e);
			} finally {
				if (out!=null) {
					try {
						out.close();
					}catch (Exception closeException) {
						// ignore
					}
				}// out.close()
				// Gets the connection and any input stream still open, on both success and
				// failure.
				ZalnetraWebServices.finish(conn, null, in);

				if (markFileForDeletion) {
					Log.i(LOG_TAG, "fetchNewConfiguration: delete "+f);
					f.delete();
				}// !keep
			}
			// Reached only after a caught failure; reloads from the files already on disk so the
			// listener still hears about a usable configuration.
			loadConfiguration(l);
		}// f!=null
	}


    public void loadConfiguration(ConfigurationChangedListener l) {
    	// 1) load the newest readable configuration file, deleting unreadable ones and older ones beyond the two preceding it.
    	// 2) otherwise load the offline policy file, if any.
    	// 3) otherwise set up defaults.
		//
		Log.i(LOG_TAG, "loadConfiguration");

        // One parser is reused across all candidate files.
        ConfigurationFileParser parser=new ConfigurationFileParser();

        // Zones 0 to 2 get default descriptors and 3 and 4 are cleared before any source is read,
        // so a source that leaves a zone unset leaves these values.
        policyZoneDescriptors[0]=new UsagePolicyDescriptor(0, null, 0, 0, PeriodsTimeline.DEFAULT_MONTH_TIMELINE, -1, false, -1, -1);
        policyZoneDescriptors[1]=new UsagePolicyDescriptor(1, null, 0, 0, PeriodsTimeline.DEFAULT_MONTH_TIMELINE, -1, false, -1, -1);
        policyZoneDescriptors[2]=new UsagePolicyDescriptor(2, null, 0, 0, PeriodsTimeline.DEFAULT_MONTH_TIMELINE, -1, false, -1, -1);
        policyZoneDescriptors[3]=null;
        policyZoneDescriptors[4]=null;

		osVersionChecker=null;
		appDescriptors=null;
		quarantinePolicyDescriptor=null;

		// read files from newest to oldest, keeping some older files around as fallback
        ArrayList<File> files=configurationFiles.getExistingFilesSorted();
		// Starts at the last index, the newest file, and only reaches older files when a newer one
		// fails to read.
		for (int fileIndex=files.size()-1; fileIndex>=0; fileIndex--) {
			Log.i(LOG_TAG, "loadConfiguration: "+files.get(fileIndex));
			InputStream in=null;
			try {
                in=new FileInputStream(files.get(fileIndex));
                parser.read(in);

                // Keeps the loaded file and up to two files before it: with five files and index 4
                // read successfully, indices 0 and 1 are deleted and 2, 3 and 4 remain.
                for (int i=0; i<fileIndex-2; i++) {
                    files.get(i).delete();
                }

                accountId=parser.getAccountId();
                deviceId=parser.getDeviceId();
				deviceName=parser.getDeviceName();
				accountName=parser.getAccountName();
                configurationFlags.setFlags(parser.getConfigurationFlags());
				privacyFlags.setFlags(parser.getPrivacyFlags());
				setBlocks(parser.getAccountSecurityBlocks(), parser.getAccountComplianceBlocks());

                int dataUsageAdjustment=parser.getDataUsageBytesAdjustment();
                // 256/256 means 100%, so no adjuster is kept; otherwise the existing adjuster is
                // reused when its factor already matches.
                if (dataUsageAdjustment==256) {
                    this.dataUsageBytesAdjustment=null; // no adjustment, 100% scaling
                } else {
                    if (this.dataUsageBytesAdjustment==null || this.dataUsageBytesAdjustment.adjustment!=dataUsageAdjustment) {
                        this.dataUsageBytesAdjustment=new DataUsageAdjuster(dataUsageAdjustment);
                    }
                }
                this.monthsTimeline=parser.getMonthsTimeline();
                this.daysTimeline=parser.getDaysTimeline();
				// Parsed site descriptors replace both the IPv4 tree and the server name rule
				// list.
				setPolicyZoneDescriptors(parser.getPolicyZoneDescriptors());
				processSiteDescriptors(parser.getSitesDescriptors());
                this.tlsSecurity=parser.getTLSSecurity();

                {
                	ArrayList<OSVersionChecker.OSVersion> androidVersions=parser.getAcceptableOSVersions();
                	// A new checker is built on every successful load from the parsed list of
                	// acceptable OS versions.
                	this.osVersionChecker=new OSVersionChecker(androidVersions.toArray(new OSVersionChecker.OSVersion[androidVersions.size()]));
				}
                this.appDescriptors=parser.getAppDescriptors();
                this.quarantinePolicyDescriptor=parser.getQuarantinePolicyDescriptor();
				Log.i(LOG_TAG, "loadConfiguration successful (ConfigurationFileReader); configurationFlags=0x"+ Integer.toHexString(configurationFlags.getFlags()));
				if (l!=null) {
					l.configurationUpdated();
				}
                return;
            } catch (IOException|InvalidTaggedBinaryFileException e) {
				Log.w(LOG_TAG, "loadConfiguration: delete "+files.get(fileIndex)+ " - "+e.getMessage(), e);
				// An unreadable file is removed, and the loop moves on to the next older one.
				files.get(fileIndex).delete();
			} finally {
				if (in!=null) {
					try {
						in.close();
					}catch(IOException closeException) {}
				}
			}
        }// for

        // no usable configuration file: fall back to the offline policy file
		DataPolicyFileReader reader=new DataPolicyFileReader();
		if (this.policyFile!=null) {
			InputStream in=null;
			try {
				in=new FileInputStream(policyFile);
				reader.read(in);
				accountId=reader.getAccountId();
				// The reader hands back flag objects, so their raw values are copied into this
				// object's own final flag instances.
				configurationFlags.setFlags(reader.getConfigurationFlags().getFlags());
				privacyFlags.setFlags(reader.getPrivacyFlags().getFlags());
				setBlocks(reader.getAccountSecurityBlocks(), reader.getAccountComplianceBlocks());
                this.dataUsageBytesAdjustment=null;
                this.monthsTimeline=PeriodsTimeline.DEFAULT_MONTH_TIMELINE;
                this.daysTimeline=PeriodsTimeline.DEFAULT_DAY_TIMELINE;


				reader.getPeriodDelta();
				setPolicyZoneDescriptors(reader.getPolicyZoneDescriptors());
				// The policy file supplies a prebuilt IPv4 tree and rule list directly instead of
				// site descriptors.
				this.ipv4Tree =reader.getIpv4Tree();
				this.serverNameRules =reader.getServerNameRules();
				this.tlsSecurity=TLSSecurity.ALL_ALLOWED;
				this.osVersionChecker=null;

				Log.i(LOG_TAG, "loadConfiguration successful (DataPolicyFileReader: "+policyFile+") configurationFlags=0x"+ Integer.toHexString(configurationFlags.getFlags())+
						" privacyFlags=0x"+ Integer.toHexString(privacyFlags.getFlags()));
				if (l!=null) {
					l.configurationUpdated();
				}
				return;
			} catch(Exception e) {
				Log.e(LOG_TAG, "Failed to read policy: "+e.getMessage(), e);
			} finally {
				if(in!=null) {
					try {
						in.close();
					}catch(IOException closeException) {}
				}
			}
		}// policyFile!=null

        // defaults
        configurationFlags.setFlags(0);
		privacyFlags.setFlags(0);
        this.dataUsageBytesAdjustment=null;
        this.monthsTimeline=PeriodsTimeline.DEFAULT_MONTH_TIMELINE;
        this.daysTimeline=PeriodsTimeline.DEFAULT_DAY_TIMELINE;


		this.ipv4Tree =null;
		this.serverNameRules=new ArrayList<ServerNameRule>();
		this.tlsSecurity=TLSSecurity.ALL_ALLOWED;


		this.osVersionChecker=null;
    }



    private void setPolicyZoneDescriptors(UsagePolicyDescriptor[] descriptors) {
        // Copies only non-null entries into slots the array has; for input [null, X], slot 1
        // becomes X and slot 0 keeps its default.
        for (int i=0; i<descriptors.length && i<policyZoneDescriptors.length; i++) {
            if (descriptors[i]!=null) {
                policyZoneDescriptors[i]=descriptors[i];
            }
        }
    }

	private void processSiteDescriptors(ArrayList<SitesDescriptor> descriptors) {
		// Built into locals and assigned to the fields only at the end, so the lookup structures
		// are replaced only once fully built.
		IPv4Tree ipv4Tree=new IPv4Tree();
		ArrayList<ServerNameRule> serverNameRules=new ArrayList<>();

		for (SitesDescriptor d : descriptors) {
			int classification=getClassification(d);
			// TLS rules are taken only when the descriptor asks for certificate verification.
			SitesDescriptor.TLSVerificationRule[] tlsVerificationRules=d.isVerifyTLSCertificates()? d.getTLSVerificationRules(): null;
			// Address ranges are added only when the descriptor has some classification; a zero
			// value would add nothing a lookup could use.
			if (classification!=0) {
				for (IPv4Matcher m : d.getIpv4Matchers()) {
					ipv4Tree.add(m.getAddress(), m.getLength(), classification);
				}
			}
			// A descriptor with classification 0 still yields server name rules when it carries
			// TLS rules, so it can enforce verification without blocking.
			if (classification!=0 || tlsVerificationRules!=null) {
				for (ServerNameMatcher m : d.getServerNameMatchers()) {
					// bit 30 of the security categories is not carried into the rule
					ServerNameRule r=new ServerNameRule(m, classification, d.getSecurityCategoriesFlags()&~DynamicSecurityCategories.QUIET_SECURITY_BLOCK, tlsVerificationRules);
					serverNameRules.add(r);
				}
			}
		}

		this.ipv4Tree =ipv4Tree;
		this.serverNameRules=serverNameRules;
	}

	/**
	 * Turns a descriptor into classification bits: a base type per list kind, plus IGNORE_CAP if
	 * set, copied into each network context the descriptor applies to.
	 */
	private static int getClassification(SitesDescriptor d) {
		int base;
		switch(d.getType()) {
			case SitesDescriptor.TYPE_SECURITY_WHITELIST:
				base=InternalControlType.SECURITY_WHITE;
				break;
			case SitesDescriptor.TYPE_SECURITY_BLACKLIST:
				base=InternalControlType.SECURITY_BLACK;
				break;
			case SitesDescriptor.TYPE_COMPLIANCE_BLACKLIST:
				base=InternalControlType.COMPLIANCE_BLACK;
				break;
			case SitesDescriptor.TYPE_COMPLIANCE_WHITELIST:
				base=InternalControlType.COMPLIANCE_WHITE;
				break;
			case SitesDescriptor.TYPE_QUARANTINE_LIST:
				base=InternalControlType.QUARANTINE;
				break;
			default:
				// unknown control types get no base classification
				base=0;
				break;
		}

		// Added before the context shifts, so the cap exemption is carried into every enabled
		// context along with the type.
		if (d.isIgnoreCap()) {
			base|=InternalControlType.IGNORE_CAP;
		}

		// network contexts: 0=default, 1=wifi, 2=domestic, 3=extra1, 4=extra2
		int rc=0;
		// Each enabled context ORs in its own shifted copy of the base; a descriptor with no
		// context enabled yields 0 and is skipped by processSiteDescriptors unless it has TLS
		// rules.
		if (d.isDefault()) {
			rc|=InternalControlType.shiftToContext(base, 0);
		}
		if (d.isWifi()) {
			rc|=InternalControlType.shiftToContext(base, 1);
		}
		if (d.isDomestic()) {
			rc|=InternalControlType.shiftToContext(base, 2);
		}
		if (d.isExtra1()) {
			rc|=InternalControlType.shiftToContext(base, 3);
		}
		if (d.isExtra2()) {
			rc|=InternalControlType.shiftToContext(base, 4);
		}

		return rc;
	}
}

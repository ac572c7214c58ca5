package com.zalnetra.control.firewall.data.mdm;

/**
 * Commands a device management server can push to the device. The id is what the command
 * file carries, and what the auth hash covers.
 */
public enum MDMCommand {
	LOCK(MDMCommandsWriter.TAG_MDMCOMMANDS_LOCK),
	WIPE(MDMCommandsWriter.TAG_MDMCOMMANDS_WIPE),
	BUZZ(MDMCommandsWriter.TAG_MDMCOMMANDS_BUZZ);

	public final int id;

	MDMCommand(int id) {
		this.id = id;
	}

	/**
	 * @return the command with this id, or null for an unknown id
	 */
	public static MDMCommand fromId(int id) {
		for (MDMCommand command : values()) {
			if (command.id == id) {
				return command;
			}
		}
		return null;
	}
}

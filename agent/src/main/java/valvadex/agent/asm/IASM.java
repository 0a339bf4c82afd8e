/*
 * Holds the ASM API level that the agent's visitors are built against.
 */
package valvadex.agent.asm;

import valvadex.org.objectweb.asm.Opcodes;

public interface IASM {
	int API = Opcodes.ASM9;
}

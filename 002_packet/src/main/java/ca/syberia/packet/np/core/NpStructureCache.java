/*
 * Maps each BandId to its NpStructure so a known layout can be reused.
 */
package ca.syberia.packet.np.core;

import ca.syberia.field.BandId;

import java.util.HashMap;

public class NpStructureCache {

    private final HashMap m_structures;

    public NpStructureCache() {
        m_structures = new HashMap();
    }

    /**
     * Replaces and returns any earlier structure for the band, or null.
     */
    public NpStructure put(final BandId bandId, final NpStructure structure) {
        return (NpStructure) m_structures.put(bandId, structure);
    }

    public NpStructure get(final BandId bandId) {
        return (NpStructure) m_structures.get(bandId);
    }
}

/*
 * Maps each band id to the packet structure first built for it, using an unsynchronized HashMap;
 * put returns any structure it replaced, and get returns null when the band is unknown.
 */
package ca.syberia.packet.np.core.one;

import ca.syberia.field.BandId;

import java.util.HashMap;
import java.util.Map;

/**
 * Caches structures for packets.
 */

public class NpStructureCache
{

    private final Map<BandId, NpStructure> m_structures = new HashMap<BandId, NpStructure>();

    public NpStructureCache()
    {
        super();
    }

    public NpStructure put(BandId bandId, NpStructure structure)
    {
        return m_structures.put(bandId, structure);
    }

    public NpStructure get(BandId bandId)
    {
        return m_structures.get(bandId);
    }
}

/*
 * Maps payload type fields to the loaders that build them, with each type registered at most once.
 * Subclasses fill the map with their built-in loaders in registerWellKnownTypes. Lookups and
 * removals keyed by string first convert the string with NmxFieldFactory.loadResource.
 */
package ca.syberia.packet.payload.core;

import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.packet.np.exception.TypeAlreadyRegisteredException;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractPayloadFactory implements PayloadFactory
{
    private final Map<NmxField, PayloadLoader > m_typeLoaderMap = new HashMap<NmxField, 	PayloadLoader>();

    /**
     * Derived implementation will include those types we really want in here
     **/
    protected abstract void registerWellKnownTypes();

	public void clearNonWellKnownTypes()
    {
        // Drops every loader, well-known ones included, then re-registers the well-known set, so
        // only those remain.
        m_typeLoaderMap.clear();
        registerWellKnownTypes();
    }

    @Override
	public final void registerLoader(PayloadLoader pl, NmxField type) throws TypeAlreadyRegisteredException
    {
        // A duplicate type is rejected, not replaced; call removeLoader first to swap a loader.
        if (m_typeLoaderMap.containsKey( type ))
            throw new TypeAlreadyRegisteredException( type.getString() );
        m_typeLoaderMap.put( type, pl );
    }

	public final boolean isRegistered(String type)
    {
        return m_typeLoaderMap.containsKey( NmxFieldFactory.loadResource( type ) );
    }

    /**
     * @param type : never null
     * @return the loader, or null if type is not registered
     **/
	public final PayloadLoader getLoader(NmxField type)
    {
        return m_typeLoaderMap.get(type);
    }

	public final void removeLoader(String type)
    {
        m_typeLoaderMap.remove( NmxFieldFactory.loadResource( type ) );
    }
}

package ca.syberia.packet.payload.core;

import ca.syberia.field.BandId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxSchema;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.RdfSchema;
import ca.syberia.geographic.Position;
import ca.syberia.packet.core.NmxHeader;
import ca.syberia.packet.np.exception.UnknownPayloadTypeException;
import ca.syberia.packet.payload.two.BinaryRdfPayloadTwo;
import ca.syberia.rdf.RdfModel;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TripleFactory;
import ca.syberia.rdf.extensionHeader.ExtensionHeader;
import ca.syberia.util.ByteArray;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

/**
 * Thin wrapper around a BinaryRdfPayloadTwo. Each add helper below builds one or more triples and
 * hands them to the delegate, and every other method forwards to it. This class keeps no state of
 * its own, so reading, writing, sizing and validation all behave exactly as the delegate does.
 */
public class MetadataPayload implements RDFPayload {

	/**
	 * Holds the header, the triples and any byte form. It is set once in each constructor and
	 * never replaced.
	 */
	private final BinaryRdfPayloadTwo m_delegate;

	/**
	 * @param header
	 * @param stream
	 * @throws UnknownPayloadTypeException
	 * @throws IOException
	 */
	public MetadataPayload(NmxHeader header, DataInput stream) throws UnknownPayloadTypeException, IOException {

		// Every constructor builds a BinaryRdfPayloadTwo, so this class always reads and writes
		// that format. Parse failures surface as the delegate's UnknownPayloadTypeException or
		// IOException.
		this.m_delegate = new BinaryRdfPayloadTwo(header, stream);
	}

	/**
	 * @param header
	 * @param buffer
	 * @throws UnknownPayloadTypeException
	 * @throws IOException
	 */
	public MetadataPayload(NmxHeader header, byte[] buffer) throws UnknownPayloadTypeException, IOException {
		this.m_delegate = new BinaryRdfPayloadTwo(header, buffer);
	}

	/**
	 * @param header
	 * @param name
	 */
	public MetadataPayload(NmxHeader header, NmxField name) {
		this.m_delegate = new BinaryRdfPayloadTwo(header, name);
	}

	/**
	 * @param header
	 * @param binaryRdfPayload
	 * @throws IOException
	 */
	public MetadataPayload(NmxHeader header,
						   AbstractBinaryRdfPayload binaryRdfPayload) throws IOException {
		this.m_delegate = new BinaryRdfPayloadTwo(header, binaryRdfPayload);
	}

	/**
	 * @param header
	 * @param guts
	 * @param offsetToPayload
	 * @throws UnknownPayloadTypeException
	 */
	public MetadataPayload(NmxHeader header, ByteArray guts, int offsetToPayload)
			throws UnknownPayloadTypeException {
		// The payload body starts at offsetToPayload inside guts rather than at index 0.
		this.m_delegate = new BinaryRdfPayloadTwo(header, guts, offsetToPayload);
	}

	/**
	 * <p>
	 * Add resource types and specify resource type index value.
	 * 
	 * <p>
	 * Note that resource type indexes are not required and are only used when
	 * there are multiple instances of a resource. If there is only one instance
	 * of a resource then there is no need for an index.
	 * 
	 * @param resource
	 *            a URI identifying payload resource.
	 * @param resourceType
	 *            a typeURI for the resource.
	 * @param typeIndex
	 *            index value of instance of the resource instance type.
	 * @param band
	 *            the band for resource instance spread.
	 * @param payloadClass
	 *            is a URI identifying a class of payloads (e.g.
	 *            HighRateMetadata), the resource may appear in this type of
	 *            payload
	 */
	public void addTypeBandPayload(NmxField resource, NmxField resourceType, int typeIndex, BandId band,
			NmxField payloadClass) {

		// The type, band and payload triples go in first and the index triple last. Each call adds
		// triples again, so calling twice for one resource repeats them.
		addTypeBandPayload(resource, resourceType, band, payloadClass);
		addTypeIndex(resource, typeIndex);
	}

	/**
	 * <p>
	 * Add resource types and specify band in which resource can be found
	 * 
	 * @param resource
	 *            a URI identifying payload resource.
	 * @param resourceType
	 *            a typeURI for the resource.
	 * @param band
	 *            the band for resource instance spread.
	 * @param payloadClass
	 *            is a URI identifying a class of payloads (e.g.
	 *            HighRateMetadata), the resource may appear in this type of
	 *            payload
	 */
	public void addTypeBandPayload(NmxField resource, NmxField resourceType, BandId band,
			NmxField payloadClass) {

		addType(resource, resourceType);
		// Expands into three triples: rdf:type, band and payload class, all with resource as
		// subject.
		addBandPayload(resource, band, payloadClass);
	}

	/**
	 * <p>
	 * Add band and payload type declarations to the resource.
	 * 
	 * @param resource
	 *            a URI identifying a resource defined in this payload.
	 * @param band
	 *            a band identifier.
	 * @param payloadClass
	 *            is a URI identifying a class of payloads (e.g.
	 *            HighRateMetadata), the resource can appear in this type of
	 *            payload
	 */
	public void addBandPayload(NmxField resource, BandId band, NmxField payloadClass) {
		addBand(resource, band);
		addPayload(resource, payloadClass);
	}

	/**
	 * Add payload type declaration to the resource.
	 * 
	 * @param resource
	 *            a URI identifying a resource defined in this payload.
	 * @param payloadClass
	 *            is a URI identifying a class of payloads (e.g.
	 *            HighRateMetadata), the resource can appear in this type of
	 *            payload
	 */
	public void addPayload(NmxField resource, NmxField payloadClass) {

		NmxField p = PredefinedTokens.NMX_TERMS_PAYLOAD;
		// The false flag marks the payload class as a URI rather than a literal, matching the
		// valueIsLiteral meaning in addValue.
		m_delegate.addTriple(TripleFactory.triple(resource, p, payloadClass,false));
		
	}

	/**
	 * Add band declaration to the resource.
	 * 
	 * @param resource
	 *            a URI identifying a resource defined in this payload.
	 * @param band
	 *            band of the resource.
	 */
	public void addBand(NmxField resource, BandId band) {
		NmxField p, o;

		p = PredefinedTokens.NMX_TERMS_BAND;
		o = band.toField();
		// The band is stored as a domain-relative URI reference, not as a plain URI or a literal.
		// This is why it uses the ObjectType overload instead of the boolean one.
		m_delegate.addTriple(TripleFactory.triple(resource, p, o,Triple.ObjectType.URI_REFERENCE_DOMAIN_RELATIVE));

	}

	/**
	 * Not delegated. It always reports 0 whatever the header or triples say.
	 */
	public int getTimeTolerance() {
		return 0;
	}

	/**
	 * <p>
	 * Add a type to a resource.
	 * 
	 * @param resource
	 *            a URI identifying payload resource.
	 * @param resourceType
	 *            a typeURI for the resource.
	 */
	public void addType(NmxField resource, NmxField resourceType) {
		NmxField p;

		p = RdfSchema.RDF_TYPE;
		// The false flag stores the type as a URI object.
		m_delegate.addTriple(TripleFactory.triple(resource, p, resourceType,false));
	}

	/**
	 * <p>
	 * Add resource type and specify resource type index value.
	 * 
	 * <p>
	 * Note that resource type indexes are not required and are only used when
	 * there are multiple instances of a resource. If there is only one instance
	 * of a resource then there is no need for an index.
	 * 
	 * @param resource
	 *            a URI identifying payload resource.
	 * @param resourceType
	 *            a typeURI for the resource.
	 * @param typeIndex
	 *            index value of instance of the resource instance type.
	 */
	public void addType(NmxField resource, NmxField resourceType, int typeIndex) {

		addType(resource, resourceType);
		addTypeIndex(resource, typeIndex);
	}

	/**
	 * Add a type index value for a resource.
	 * 
	 * <p>
	 * Note that resource type indexes are not required and are only used when
	 * there are multiple instances of a resource. If there is only one instance
	 * of a resource then there is no need for an index.
	 * 
	 * @param resource
	 *            a URI identifying payload resource.
	 * @param typeIndex
	 *            index value of instance of the resource instance type.
	 */
	public void addTypeIndex(NmxField resource, int typeIndex) {
		NmxField p;

		p = NmxSchema.TERMS_TYPEINDEX;
		// The index is wrapped as a number field and flagged literal (true). For example,
		// typeIndex 2 gives resource typeIndex "2" as a literal, not a URI.
		m_delegate.addTriple(TripleFactory.triple(resource, p, NmxNumber.get(typeIndex),true));
	}

	/**
	 * <p>
	 * Add a part to a resource.
	 * 
	 * @param resource
	 *            a URI identifying payload resource.
	 * @param part
	 *            a URI identifying part of resource.
	 */
	public void addPart(NmxField resource, NmxField part) {
		NmxField p;

		p = PredefinedTokens.DC_HAS_PART;
		// Parts are linked with a URI object (false), so part must identify a resource and not
		// hold text.
		m_delegate.addTriple(TripleFactory.triple(resource, p, part,false));
	}

	/**
	 * Define a resource type as a group.
	 * 
	 * @param resourceType
	 *            a URI identifying the resource type.
	 */
	public void defineAsGroup(NmxField resourceType) {
		// A group is only a type declared as a subclass of the closed group type. No extra triple
		// marks individual instances.
		setAsSubClassOf(resourceType, NmxSchema.TYPE_CLOSEDGROUP);
	}

	/**
	 * Sets first resource as a sub class of second resource.
	 * 
	 * @param subClass
	 *            URI identifying subclass.
	 * @param superClass
	 *            URI identifying superclass.
	 */
	public void setAsSubClassOf(NmxField subClass, NmxField superClass) {

		NmxField p, o;

		p = RdfSchema.RDFS_SUBCLASSOF;
		o = superClass;

		// The superclass is stored as a URI object (false).
		m_delegate.addTriple(TripleFactory.triple(subClass, p, o,false));

	}

	/**
	 * <p>
	 * Add a part of a resource to a resource along with a label for the part.
	 * 
	 * @param resource
	 *            a URI identifying payload resource.
	 * @param part
	 *            a URI identifying part of resource.
	 * @param label
	 *            a name for the part.
	 */
	public void addPartWithLabel(NmxField resource, NmxField part, NmxField label) {

		addPart(resource, part);
		// The label is attached to the part, not to the containing resource.
		addLabel(part, label);
	}

	/**
	 * <p>
	 * Add a part of a resource to a resource along with a label for the part.
	 * 
	 * @param resource
	 *            a URI identifying payload resource.
	 * @param part
	 *            a URI identifying part of resource.
	 * @param label
	 *            a label for the part.
	 */
	public void addPartWithLabel(NmxField resource, NmxField part, BandId label) {

		// The band is stored as its toString text, so it ends up as a literal label rather than a
		// domain-relative band reference like the one addBand writes.
		addPartWithLabel(resource, part, label.toString());
	}

	/**
	 * <p>
	 * Add a part of a resource to a resource along with a label for the part.
	 *
	 * @param resource
	 *            a URI identifying payload resource.
	 * @param part
	 *            a URI identifying part of resource.
	 * @param label
	 *            a name for the part.
	 */
	public void addPartWithLabel(NmxField resource, NmxField part, String label) {

		// The string is turned into a literal field before reaching the NmxField overload.
		addPartWithLabel(resource, part, NmxFieldFactory.loadLiteral(label));
	}

	/**
	 * <p>
	 * Add a part of a resource to a resource. The part is assigned a type.
	 * 
	 * @param resource
	 *            a URI identifying payload resource.
	 * @param part
	 *            a URI identifying part of resource.
	 * @param partType
	 *            a URI identifying a type of part of resource.
	 */
	public void addPartOfType(NmxField resource, NmxField part, NmxField partType) {

		addPart(resource, part);
		addType(part, partType);
	}

	/**
	 * <p>
	 * Add a part of a resource to a resource. The part is assigned a type and
	 * an index value for its type.
	 * 
	 * @param resource
	 *            a URI identifying payload resource.
	 * @param part
	 *            a URI identifying part of resource.
	 * @param partType
	 *            a URI identifying a type of part of resource.
	 * @param typeIndex
	 *            index value of instance of the resource instance type.
	 */
	public void addPartOfType(NmxField resource, NmxField part, NmxField partType, int typeIndex) {
		addPartOfType(resource, part, partType);
		// The index describes the part's instance of partType, so its subject is the part.
		addTypeIndex(part, typeIndex);
	}

	/**
	 * <p>
	 * Add a part of a resource to a resource along with a label for the part.
	 * The part is also assigned a type.
	 * 
	 * @param resource
	 *            a URI identifying payload resource.
	 * @param part
	 *            a URI identifying part of resource.
	 * @param partType
	 *            a URI identifying a type of part of resource.
	 * @param typeIndex
	 *            index value of instance of the resource instance type.
	 * @param label
	 *            a name for the part.
	 */
	public void addPartOfTypeWithLabel(NmxField resource, NmxField part, NmxField partType, int typeIndex,
			NmxField label) {

		addPart(resource, part);
		// Type and index both go on the part; only the hasPart link uses resource as its subject.
		addType(part, partType, typeIndex);
		addLabel(part, label);
	}

	/**
	 * <p>
	 * Add a part of a resource to a resource along with a label for the part.
	 * The part is also assigned a type.
	 * 
	 * @param resource
	 *            a URI identifying payload resource.
	 * @param part
	 *            a URI identifying part of resource.
	 * @param partType
	 *            a URI identifying a type of part of resource.
	 * @param label
	 *            a name for the part.
	 */
	public void addPartOfTypeWithLabel(NmxField resource, NmxField part, NmxField partType, NmxField label) {

		addPart(resource, part);
		addType(part, partType);
		addLabel(part, label);
	}

	/**
	 * <p>
	 * Add a group of resources as part of a resource along with a group label.
	 * The group type is defined to be a sub class of the closed group type and
	 * an index value is assigned to the group.
	 * 
	 * @param resource
	 *            a URI identifying payload resource.
	 * @param group
	 *            a URI identifying part of resource.
	 * @param groupType
	 *            a URI identifying a type of part of resource.
	 * @param typeIndex
	 *            index value of instance of the resource instance type.
	 * @param groupLabel
	 *            a name for the part.
	 */
	public void addGroupOfTypeWithLabel(NmxField resource, NmxField group, NmxField groupType, int typeIndex,
			NmxField groupLabel) {

		// The index goes on the group, after the subclass, part, type and label triples.
		addGroupOfTypeWithLabel(resource, group, groupType, groupLabel);
		addTypeIndex(group, typeIndex);

	}

	/**
	 * <p>
	 * Add a group of resources as part of a resource along with a group label.
	 * The group type is defined to be a sub class of the closed group type.
	 * 
	 * @param resource
	 *            a URI identifying payload resource.
	 * @param group
	 *            a URI identifying part of resource.
	 * @param groupType
	 *            a URI identifying a type of part of resource.
	 * @param groupLabel
	 *            a name for the part.
	 */
	public void addGroupOfTypeWithLabel(NmxField resource, NmxField group, NmxField groupType,
			NmxField groupLabel) {

		// Declares the type a group before the part is added. This adds the subclass triple again
		// on every call, even when many groups share one groupType.
		defineAsGroup(groupType);
		addPartOfTypeWithLabel(resource, group, groupType, groupLabel);
	}
	
	/**
	 * 
	 * @param resource
	 *            a URI identifying payload resource.
	 * @param part
	 *            a URI identifying part of resource.
	 * @param partType
	 *            a URI identifying a type of part of resource.
	 * @param label
	 *            a name for the part.
	 */
	public void addPartOfTypeWithLabel(NmxField resource, NmxField part, NmxField partType, String label) {
		addPartOfTypeWithLabel(resource, part, partType, NmxFieldFactory.loadLiteral(label));
	}

	/**
	 * 
	 * @param resource
	 *            a URI identifying payload resource.
	 * @param part
	 *            a URI identifying part of resource.
	 * @param partType
	 *            a URI identifying a type of part of resource.
	 * @param typeIndex
	 *            index value of instance of the resource instance type.
	 * @param label a name for the part.
	 */
	public void addPartOfTypeWithLabel(NmxField resource, NmxField part, NmxField partType, int typeIndex, String label)  {
		addPartOfTypeWithLabel(resource, part, partType, typeIndex, NmxFieldFactory.loadLiteral(label));
	}
	
	/**
	 * <p>
	 * Add a value to a resource. The value can be specified to be a URI or a
	 * literal (not a URI).
	 * 
	 * @param resource
	 *            a URI identifying an resource.
	 * @param value
	 *            the value for the resource.
	 * @param valueIsLiteral
	 *            set to true to indicate value is a literal (not a URI),
	 *            otherwise value is taken to be a URI.
	 */
	public void addValue(NmxField resource, NmxField value, boolean valueIsLiteral) {
		NmxField p;

		p = PredefinedTokens.RDF_VALUE;
		// The valueIsLiteral flag is passed straight through: true stores value as a literal and
		// false stores it as a URI.
		m_delegate.addTriple(TripleFactory.triple(resource, p, value,valueIsLiteral));
	}

	/**
	 * <p>
	 * Add a value to a resource. The kind of value is given by the object
	 * type.
	 * 
	 * @param resource
	 *            a URI identifying an resource.
	 * @param value
	 *            the value for the resource.
	 * @param objectType
	 *            the object type of the value.
	 */
	public void addValue(NmxField resource, NmxField value, Triple.ObjectType objectType) {
		NmxField p;

		p = PredefinedTokens.RDF_VALUE;
		m_delegate.addTriple(TripleFactory.triple(resource, p, value,objectType));
	}
	/**
	 * <p>
	 * Add a label to a resource.
	 * 
	 * @param resource
	 *            a URI identifying a resource defined in payload.
	 * @param label
	 *            a name for the resource.
	 */
	public void addLabel(NmxField resource, NmxField label) {
		NmxField p;

		p = PredefinedTokens.RDF_LABEL;
		// Labels are always stored as literals (true), including when given as an NmxField.
		m_delegate.addTriple(TripleFactory.triple(resource, p, label, true));
	}

	public Collection<Triple> getTriples() {
		return m_delegate.getTriples();
	}

	public RdfModel getTriples(RdfModel rdf) {
		return m_delegate.getTriples(rdf);
	}

	public RdfModelReadOnly getRdfModel() {
		return m_delegate.getRdfModel();
	}

	public void write(DataOutput stream) throws IOException {
		m_delegate.write(stream);
	}


	public void addTriple(Triple triple) {
		m_delegate.addTriple(triple);
	}


	public void addTriples(RdfModelReadOnly triples) {
		m_delegate.addTriples(triples);
		

	}


	@Override
	public boolean equals(Object obj) {

		return m_delegate.equals(obj instanceof MetadataPayload ? ((MetadataPayload) obj).m_delegate : obj);
	}

	@Override
	public int hashCode() {

		// Hash is the delegate's, so it changes whenever the delegate's hash does.
		return m_delegate.hashCode();
	}

	public void load() throws IOException, UnknownPayloadTypeException {

		m_delegate.load();
	}

	public void loadBody(DataInputStream stream, int bytesInPayload) throws IOException {

		m_delegate.loadBody(stream, bytesInPayload);

	}

	public void writeBody(DataOutput stream) throws IOException {
		
		m_delegate.writeBody(stream);

	}

	@Override
	public void addExtensionHeader(ExtensionHeader extensionHeader) {
		m_delegate.addExtensionHeader(extensionHeader);

	}

	public ByteArray getByteArray() {

		return m_delegate.getByteArray();
	}

	public NmxHeader getHeader() {

		return m_delegate.getHeader();

	}

	@Override
	public NmxField getName() {
		return m_delegate.getName();
	}

	@Override
	public NmxField getType() {
		return m_delegate.getType();
	}

	public boolean hasByteArray() {

		return m_delegate.hasByteArray();
	}

	public void payloadChanged() {

		m_delegate.payloadChanged();
	}

	@Override
	public int size() {
		return m_delegate.size();
	}

	@Override
	public void setZipped() {

		m_delegate.setZipped();
	}

	@Override
	public boolean isZipped() {

		return m_delegate.isZipped();
	}

	@Override
	public List<ExtensionHeader> getExtHeaders() {
		return m_delegate.getExtHeaders();
	}

	@Override
	public void setTriples(RdfModel model) {

		m_delegate.setTriples(model);
	}

	@Override
	public long getEndTime() {

		return m_delegate.getEndTime();
	}

	@Override
	public long getTime() {

		return m_delegate.getTime();

	}

	public Position getPosition() {
		return m_delegate.getPosition();
	}

	public BandId getBandId() {
		return m_delegate.getBandId();
	}

	public int getPayloadBodySize() {
		return m_delegate.getPayloadBodySize();
	}

	@Override
	public void validate() {
		m_delegate.validate();

	}

	@Override
	public AbstractPayload.Structure getStructure() {
		// Not delegated. It always returns null, so callers of getStructure must handle null for
		// this payload type.
		return null;
	}

}

package ca.syberia.field;

/**
 * Terms of the RDF and RDF Schema vocabularies.
 */
public class RdfSchema
{
    public static final NmxField RDF_TYPE = new NmxString("http://www.w3.org/1999/02/22-rdf-syntax-ns#type");
    public static final NmxField RDFS_SUBCLASSOF = new NmxString("http://www.w3.org/2000/01/rdf-schema#subClassOf");

    private RdfSchema()
    {
    }
}

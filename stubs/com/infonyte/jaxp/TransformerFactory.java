/*
 * Stand-in for Infonyte PDOM (commercial, not served): XML documents and their indices stored in files,
 * built on the JDK's DOM, XPath and XSLT; see com.infonyte.pdom.collection.PDOMCollection.
 */
package com.infonyte.jaxp;

import com.infonyte.xpath.XPathFactory;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

/**
 * The XSLT processor whose stylesheets may call, without a prefix, the functions registered on its
 * XPathFactory (its attribute "XPathFactory"): the JDK's XSLT processor, the calls handed on to
 * XPathFactory.call with the context node.
 */
public class TransformerFactory extends javax.xml.transform.TransformerFactory
{
    private static final String BRIDGE = "http://xml.apache.org/xalan/java/" + XPathFactory.class.getName();
    private final javax.xml.transform.TransformerFactory jdk = javax.xml.transform.TransformerFactory.newDefaultInstance();
    private final XPathFactory xpathFactory = new XPathFactory();

    public static TransformerFactory newInstance()
    {
        return new TransformerFactory();
    }

    public Transformer newTransformer(Source source) throws TransformerConfigurationException
    {
        return new StoreTransformer(jdk.newTransformer(rewrite(source)));
    }

    public Transformer newTransformer() throws TransformerConfigurationException
    {
        return jdk.newTransformer();
    }

    public Templates newTemplates(Source source) throws TransformerConfigurationException
    {
        final Templates templates = jdk.newTemplates(rewrite(source));
        return new Templates()
        {
            public Transformer newTransformer() throws TransformerConfigurationException
            {
                return new StoreTransformer(templates.newTransformer());
            }

            public java.util.Properties getOutputProperties()
            {
                return templates.getOutputProperties();
            }
        };
    }

    /** A transformer that tells the function calls which stored node it transforms. */
    private static class StoreTransformer extends Transformer
    {
        private final Transformer t;

        StoreTransformer(Transformer t)
        {
            this.t = t;
        }

        public void transform(Source source, javax.xml.transform.Result result) throws javax.xml.transform.TransformerException
        {
            XPathFactory.transforming(source instanceof javax.xml.transform.dom.DOMSource
                ? ((javax.xml.transform.dom.DOMSource) source).getNode() : null);
            try
            {
                t.transform(source, result);
            }
            finally
            {
                XPathFactory.transforming(null);
            }
        }

        public void setParameter(String name, Object value) { t.setParameter(name, value); }
        public Object getParameter(String name) { return t.getParameter(name); }
        public void clearParameters() { t.clearParameters(); }
        public void setURIResolver(URIResolver resolver) { t.setURIResolver(resolver); }
        public URIResolver getURIResolver() { return t.getURIResolver(); }
        public void setOutputProperties(java.util.Properties p) { t.setOutputProperties(p); }
        public java.util.Properties getOutputProperties() { return t.getOutputProperties(); }
        public void setOutputProperty(String name, String value) { t.setOutputProperty(name, value); }
        public String getOutputProperty(String name) { return t.getOutputProperty(name); }
        public void setErrorListener(ErrorListener listener) { t.setErrorListener(listener); }
        public ErrorListener getErrorListener() { return t.getErrorListener(); }
    }

    /** Registered functions called without a prefix become calls of the bridge, with the context node. */
    private Source rewrite(Source source) throws TransformerConfigurationException
    {
        String[] names = xpathFactory.functionNames();
        if (names.length == 0 || !(source instanceof StreamSource))
            return source;
        StreamSource stream = (StreamSource) source;
        StringBuffer text = new StringBuffer();
        try
        {
            Reader r = stream.getReader();
            if (r == null)
            {
                InputStream in = stream.getInputStream();
                if (in == null)
                    in = new URL(new java.io.File(".").toURI().toURL(), stream.getSystemId()).openStream();
                r = new java.io.InputStreamReader(in, "UTF-8");
            }
            char[] buf = new char[8192];
            for (int n; (n = r.read(buf)) != -1;)
                text.append(buf, 0, n);
            r.close();
        }
        catch (Exception e)
        {
            throw new TransformerConfigurationException(e);
        }
        StringBuffer alternatives = new StringBuffer();
        for (int i = 0; i < names.length; i++)
            alternatives.append(i == 0 ? "" : "|").append(Pattern.quote(names[i]));
        Matcher m = Pattern.compile("(?<![\\w:.\\-])(" + alternatives + ")\\s*\\(").matcher(text);
        StringBuffer out = new StringBuffer();
        boolean found = false;
        while (m.find())
        {
            found = true;
            m.appendReplacement(out, "ifnbridge:call('" + m.group(1) + "', ., ");
        }
        if (!found)
            return source;
        m.appendTail(out);
        Matcher root = Pattern.compile("<xsl:(stylesheet|transform)\\b").matcher(out);
        if (root.find())
            out.insert(root.end(), " xmlns:ifnbridge=\"" + BRIDGE + "\" exclude-result-prefixes=\"ifnbridge\"");
        return new StreamSource(new StringReader(out.toString()), stream.getSystemId());
    }

    public Source getAssociatedStylesheet(Source source, String media, String title, String charset)
        throws TransformerConfigurationException
    {
        return jdk.getAssociatedStylesheet(source, media, title, charset);
    }

    public void setURIResolver(URIResolver resolver)
    {
        jdk.setURIResolver(resolver);
    }

    public URIResolver getURIResolver()
    {
        return jdk.getURIResolver();
    }

    public void setFeature(String name, boolean value) throws TransformerConfigurationException
    {
        jdk.setFeature(name, value);
    }

    public boolean getFeature(String name)
    {
        return jdk.getFeature(name);
    }

    public void setAttribute(String name, Object value)
    {
        jdk.setAttribute(name, value);
    }

    /** "XPathFactory" is the XPath factory whose functions stylesheets call. */
    public Object getAttribute(String name)
    {
        if ("XPathFactory".equals(name))
            return xpathFactory;
        return jdk.getAttribute(name);
    }

    public void setErrorListener(ErrorListener listener)
    {
        jdk.setErrorListener(listener);
    }

    public ErrorListener getErrorListener()
    {
        return jdk.getErrorListener();
    }
}

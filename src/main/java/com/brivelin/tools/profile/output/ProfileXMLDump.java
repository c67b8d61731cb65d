/*
 * Builds profile.xml with the StAX writer in three sections under one root: bundles from the
 * bundle dictionary with their services, methods from the method dictionary with one out element
 * per callee key, and each thread's interactions as nested frame elements. parseBundleInfo is the
 * input side: it runs a SAX parse of the bundle info file through BundleInfoReader, which turns
 * skip, bundle and service elements into IJipBundleHandler callbacks.
 */
package com.brivelin.tools.profile.output;

import com.brivelin.tools.profile.runtime.BundleInternals;
import com.brivelin.tools.profile.runtime.EntityDictionary;
import com.brivelin.tools.profile.runtime.Frame;
import com.brivelin.tools.profile.runtime.Method;
import com.brivelin.tools.profile.runtime.Profile;
import com.brivelin.tools.profile.runtime.ServiceInternals;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Writes profile.xml: the bundles with their services, the data each method sends to the methods
 * it calls, and the call tree of each interaction. Times are in nanoseconds.
 */
public class ProfileXMLDump implements IFProfileDump {

	@Override
	public void dump() throws IOException {
		Writer writer = new FileWriter("profile.xml");
		try {
			XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(writer);
			xml.writeStartDocument();
			xml.writeStartElement("profile");
			writeBundles(xml);
			writeMethods(xml);
			writeThreads(xml);
			xml.writeEndElement();
			xml.writeEndDocument();
			// Closing the stream writer does not close the underlying Writer, so the FileWriter is
			// closed in finally, also when writing fails.
			xml.close();
		} catch (XMLStreamException e) {
			// Rethrown as an IOException with the original as cause, since dump declares only
			// IOException.
			throw new IOException(e.getMessage(), e);
		} finally {
			writer.close();
		}
	}

	private void writeBundles(XMLStreamWriter xml) throws XMLStreamException {
		xml.writeStartElement("bundles");
		for (Map.Entry<String, BundleInternals> entry : EntityDictionary.getBundleDic().entrySet()) {
			xml.writeStartElement("bundle");
			// The id is the dictionary key; a null symbolic name leaves the name attribute out.
			writeAttribute(xml, "id", entry.getKey());
			writeAttribute(xml, "name", entry.getValue().getBundleSymbolicName());
			for (ServiceInternals service : entry.getValue().getServices()) {
				xml.writeEmptyElement("service");
				writeAttribute(xml, "name", service.getName());
				writeAttribute(xml, "id", service.getServiceID());
				// The service figures are written as the strings stored, unparsed.
				writeAttribute(xml, "avgdatain", service.getInData());
				writeAttribute(xml, "avgdataout", service.getOutData());
				writeAttribute(xml, "totaldata", service.getTotalData());
			}
			xml.writeEndElement();
		}
		xml.writeEndElement();
	}

	private void writeMethods(XMLStreamWriter xml) throws XMLStreamException {
		xml.writeStartElement("methods");
		for (Method method : EntityDictionary.getMethodDic().values()) {
			xml.writeStartElement("method");
			writeAttribute(xml, "name", method.toString());
			writeAttribute(xml, "bundle", method.getBundleName());
			for (String calleeKey : method.getOutMap().keySet()) {
				xml.writeEmptyElement("out");
				writeAttribute(xml, "method", calleeKey);
				writeAttribute(xml, "total", String.valueOf(method.getTotalOutDataForMethod(calleeKey)));
				writeAttribute(xml, "average", String.valueOf(method.getAvgOutDataForMethod(calleeKey)));
				writeAttribute(xml, "count", String.valueOf(method.getOutCountForMethod(calleeKey)));
			}
			xml.writeEndElement();
		}
		xml.writeEndElement();
	}

	private void writeThreads(XMLStreamWriter xml) throws XMLStreamException {
		xml.writeStartElement("threads");
		for (Long threadId : Profile.threads()) {
			xml.writeStartElement("thread");
			writeAttribute(xml, "id", String.valueOf(threadId));
			// Interaction ids restart at 1 for each thread.
			long interactionId = 0;
			for (Frame f : Profile.interactions(threadId)) {
				xml.writeStartElement("interaction");
				writeAttribute(xml, "id", String.valueOf(++interactionId));
				writeFrame(xml, f);
				xml.writeEndElement();
			}
			xml.writeEndElement();
		}
		xml.writeEndElement();
	}

	private void writeFrame(XMLStreamWriter xml, Frame frame) throws XMLStreamException {
		xml.writeStartElement("frame");
		writeAttribute(xml, "class", frame.getClassName());
		writeAttribute(xml, "method", frame.getMethodName());
		writeAttribute(xml, "bundle", frame.getBundleName());
		writeAttribute(xml, "count", String.valueOf(frame._metrics.getCount()));
		writeAttribute(xml, "time", String.valueOf(frame._metrics.getTotalTime()));
		writeAttribute(xml, "net", String.valueOf(frame.netTime()));
		// Children nest in the frame's first-call order, unsorted, with total and net time in
		// nanoseconds.
		for (Frame child : frame.childIterator()) {
			writeFrame(xml, child);
		}
		xml.writeEndElement();
	}

	// A value that is not known leaves its attribute out.
	private static void writeAttribute(XMLStreamWriter xml, String name, String value) throws XMLStreamException {
		if (value != null)
			xml.writeAttribute(name, value);
	}

	/**
	 * Reads the bundle info file and attaches the services it names to the registered bundles.
	 */
	public static void parseBundleInfo(String info) throws IOException {
		try {
			// Parses the file at path info; the reader forwards each element to a new
			// JipBundleHandler, and a SAX or parser setup failure is rethrown as an IOException.
			SAXParserFactory.newInstance().newSAXParser().parse(new File(info), new BundleInfoReader(new JipBundleHandler()));
		} catch (SAXException | ParserConfigurationException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * Turns the elements of the bundle info into the handler's callbacks.
	 */
	private static class BundleInfoReader extends DefaultHandler {
		private IJipBundleHandler handler;

		BundleInfoReader(IJipBundleHandler handler) {
			this.handler = handler;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			try {
				// Elements are matched on qName; any other element is ignored, and a missing
				// attribute reaches the handler as null.
				if ("skip".equals(qName)) {
					handler.skipListAdd(attributes.getValue("name"));
				} else if ("bundle".equals(qName)) {
					// startBundle comes before getBundle, and for a service startService before
					// getService, verifyService and the three data setters, in this order.
					handler.startBundle();
					handler.getBundle(attributes.getValue("name"));
				} else if ("service".equals(qName)) {
					handler.startService();
					handler.getService(attributes.getValue("name"));
					handler.verifyService(attributes.getValue("id"));
					handler.setAvgDataIn(attributes.getValue("avgdatain"));
					handler.setAvgDataOut(attributes.getValue("avgdataout"));
					handler.setTotalData(attributes.getValue("totaldata"));
				}
			} catch (Exception e) {
				// Any handler failure becomes a SAXException, which ends the parse and reaches
				// parseBundleInfo's caller as an IOException.
				throw new SAXException(e.getMessage(), e);
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			try {
				if ("bundle".equals(qName)) {
					// Closing bundle and service elements end what startElement opened; skip has
					// no closing callback.
					handler.endBundle();
				} else if ("service".equals(qName)) {
					handler.endService();
				}
			} catch (Exception e) {
				throw new SAXException(e.getMessage(), e);
			}
		}
	}
}

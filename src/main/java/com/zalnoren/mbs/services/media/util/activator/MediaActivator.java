/*
 * Turns manifest headers of the bundle into registered media plug-in factory services. On start it
 * reads each of the six known headers that the bundle defines and parses it into one or more
 * plug-in definitions. Each definition becomes a property table and a MediaPluginImpl, which
 * registers itself in the service registry. The registrations are collected so that stop can
 * unregister them and close the log opened in start.
 */
package com.zalnoren.mbs.services.media.util.activator;

import com.zalnoren.util.ref.Log;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;

/**
 * Generic BundleActivator instance that should be used in media bundles to
 * export the plug-ins embedded in these bundles.
 * The 6 categories of plug-ins should be exported in six headers (a bundle
 * does not have to have values for all of the headers):
 * 
 *  Stream parser headers format:
 *   Media-Stream-Parsers: class=Class1; type=Mime-type1; type=Mime-type2,
 *     class=Class2; protocol=ProtocolName1,
 *     class=Class3; type=Mime-type1; type=Mime-type2; protocol=ProtocolName1; ranking=10
 *   
 *  Audio codec headers format:
 *   Media-Audio-Codecs: class=Class1; type=Mime-type1; ranking=5,
 *     class=Class1; type=Mime-type2; ranking=5,
 *     class=Class2; type=Mime-type1; type=Mime-type3,
 *     class=Class2; type=Mime-type4; type=Mime-type5; type=Mime-type6
 *  
 *  Audio output device headers format:
 *   Media-Audio-Devices: class=Class1; type=Name1; ranking=3,
 *     class=Class1; type=Name2; ranking=4,
 *     class=Class2; type=Name1; ranking=400
 *     
 *  Video codec headers format:
 *   Media-Video-Codecs: class=Class1; type=Mime-type1; type=Mime-type2; ranking=5,
 *     class=Class1; type=Mime-type3,
 *     class=Class2; type=Mime-type4; type=Mime-type5; type=Mime-type6  
 *     
 *  Video output device headers format:
 *   Media-Video-Devices: class=Class1; type=Name1; type=Name2; ranking=3,
 *     class=Class1; type=Name1; ranking=4,
 *     class=Class2; type=Name3; ranking=400
 *     
 *  Player headers format:  
 *   Media-Players: class=Class1; type=Mime-type1; type=Mime-type2,
 *     class=Class2; type=Mime-type3      
 *                                  
 *  Each plug-in definition consists of '<name>=<value>' pairs; the recognized
 *  names are 'class', 'type', 'protocol' and 'ranking'. Attributes with name
 *  'class' are reserved to contain the name of the plug-in class. 
 *      
 */
public class MediaActivator implements BundleActivator {
	
	// the ServiceRegistration objects of the registered services
	private Vector regs;
	
	
	/**
	 * Set in start and cleared in stop; handed to each MediaPluginImpl so it can register and pass
	 * the context on.
	 */
	private BundleContext bc;
	/**
	 * Bundle location, used only to name the bundle in error messages.
	 */
	private String location;
	private Log log;
	
	// accepted headers
	private static final String[] HEADERS = {
		"Media-Stream-Parsers",
		"Media-Audio-Codecs",
		"Media-Audio-Devices",
		"Media-Video-Codecs",
		"Media-Video-Devices",
		"Media-Players"
	};
	
	//the names of the classes that corresponds to the headers above
	private static final String[] CLASS_NAMES = {
		"parser",
		"acodec",
		"adevice",
		"vcodec",
		"vdevice",
		"player"
	};
	
	public void start(BundleContext bc) {
		this.bc = bc;
		log = new Log(bc);
		
		// process the bundle headers for plug-ins definitions
        Bundle bundle = bc.getBundle();
        location = bundle.getLocation();
        Dictionary headers = bundle.getHeaders();
        
        // The loop index doubles as the plug-in category: it selects both the header name and the
        // matching CLASS_NAMES entry, and is passed on to processEntry.
        for (int i = 0, size = HEADERS.length; i < size; i++){
        	Object value = headers.get(HEADERS[i]);
        	if (value != null) {
        		processEntry(value.toString(), i);
        	}
        }
	}
	
	public void stop(BundleContext bc){
		this.bc = null;
		
		if (regs != null) {
			for (int i = 0; i < regs.size(); i++) {
				ServiceRegistration reg = (ServiceRegistration) regs.elementAt(i);
				reg.unregister();
			}
			
			regs.removeAllElements();
			regs = null;
		}
		
		// stop relies on start having run, since the log is closed here without a null check.
		log.close();
	}
	
	/**
	 * Parse a single bundle's header.
	 */
	private final void processEntry(String header, int type) {
		log.info("Processing header '" + header + "' from type " + HEADERS[type]);
		 
		// some header may contain more than one plug-in definition, divided by a comma ','
		StringTokenizer commaTok= new StringTokenizer(header, ",");
		// For example "class=A; type=x, class=B" yields two definitions, one per comma-separated
		// piece, each registered separately.
		while (commaTok.hasMoreTokens()) {
			Hashtable props = new Hashtable(3);
			
			final String single = commaTok.nextToken().trim();
			
			Vector types = new Vector(10);
			Vector protocols = new Vector(10);
			String clazz = null;
			Integer ranking = null;
			
			/* some plug-in definition may contain more than one assignments:
			 * type, protocol, ranking, the assignments are divided by ';'
			 */
			StringTokenizer tok = new StringTokenizer(single, ";");
			while (tok.hasMoreTokens()) {
				// Each piece is trimmed, so spaces around ';' do not matter; pieces matching none
				// of the four prefixes are skipped without a log entry.
				String code = tok.nextToken().trim();
				
				if (code.startsWith("class=")) {
					// The first class value wins; later ones are logged and dropped, while the
					// rest of the definition is still processed.
					if (clazz != null) {
						log.error("Duplicate 'class' field in bundle: " + location, null);
						continue;
					}
					clazz = code.substring(6/* 'class='*/).trim();
					
				} else if (code.startsWith("type=")) {
					// video codec types are cut or padded to four characters
					if (type == 3) {
						// For example "type=mp4v2" is longer than nine characters and becomes
						// "type=mp4v", so the stored type is "mp4v".
						if (code.length() > 9/* 'type=' + 4 chars */) {
							code = code.substring(0, 9).trim();
						} else {
							for (;code.length() < 9; code += ' ');
						}	
					}
					types.addElement(code.substring(5/* 'type='*/).trim());
				
				} else if (code.startsWith("protocol=")) {
					protocols.addElement(code.substring(9/* 'protocol='*/).trim());
				
				} else if (code.startsWith("ranking=")) {
					try {
						// Integer.decode also accepts hexadecimal and octal forms such as 0x10; a
						// value that fails to parse is logged and leaves any earlier ranking in
						// this definition as it was.
						ranking = Integer.decode(code.substring(8/* 'ranking='*/).trim());
					} catch (Throwable t) {
						log.error("Invalid ranking attribute in " + code, t);
					}
				}
			}
			
			// process types
			int size = types.size();
			// Types and protocols are stored as String arrays and only when present, so a
			// definition without them carries no such key.
			if (size > 0) {
				String[] tmp = new String[size];
				types.copyInto(tmp);
				props.put("media.plugin.type", tmp);
			}
			
			// process protocols
			size = protocols.size();
			if (size > 0) {
				String[] tmp = new String[size];
				protocols.copyInto(tmp);
				props.put("media.plugin.protocol", tmp);
			}
			
			// The category name comes from the header the definition was found in, never from the
			// definition itself.
			props.put("media.plugin.class", CLASS_NAMES[type]);

			if (ranking != null) {
				// Ranking goes under the framework's standard service ranking key, so the registry
				// orders competing plug-ins by it.
				props.put(Constants.SERVICE_RANKING, ranking);
			}
			
			// prepare the factory service to be registered,
			// the object to be returned when requested the service
			MediaPluginImpl wrapper = new MediaPluginImpl(clazz, props, log, bc);
			
			// register the factory service in the OSGi platform
			ServiceRegistration reg = wrapper.register();
			// register returns null when no context is set; such a definition is logged and not
			// tracked.
			if (reg == null) {
				log.error("Failed to register plug-in '" + CLASS_NAMES[type] + "' for bundle: " + location, null);
			} else {
				if (regs == null) {
					// The list is created lazily, so stop has to cope with it still being null
					// when nothing registered.
					regs = new Vector(2, 1);
				}
				regs.addElement(reg);
			}
		}
	}
}

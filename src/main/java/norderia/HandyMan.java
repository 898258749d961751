package norderia;

import com.jahastech.jahaslib.Lib;
import com.jahastech.jahaslib.LibNet;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.List;

import norderia.dispatch.ActiveQueryDic;
import norderia.dispatch.LocalResolver;
import norderia.dispatch.ResponseCache;

class HandyMan extends Thread {
	private int dnsFailureCount=0;
	final Main main;
	
    public HandyMan(Main parent) {
    	super();
    	this.main=parent;
    	
    	this.setName("HandyMan");
	}
    
    private boolean isDnsHijacked() {
		if(Lib.isWindows()) {
			// Method 1
			if(Lib.systemOutput(new String[]{"nslookup", "lowjack.abx-3072-8743-7449.example"}).contains(Constants.OK_IP)) {
				main.logger.info("HandyMan.isDnsHijacked, We found that it's already hijacked by nslookup.");
				return true;
			}
			
			// Method 2
			List<String> list=NetworkConfig.getDnsServers();
			for(String ip : list) {
				main.logger.info("HandyMan.isDnsHijacked, We found a DNS server IP not updated, {}", ip);
				if(ip.equals("127.0.0.1")==false) return false;
			}
			if(list.isEmpty()==false) {
				return true;
			}
	    	
		}
		return NetworkConfig.getResolverIp().equals("127.0.0.1");
	}
	
	private void hijackDns() {
		// The change is applied only when needed: it is skipped while LocalResolver is searching
		// and when DNS is already redirected.
		if(LocalResolver.getInstance().searching) {
			main.logger.info("HandyMan.hijackDns, Skipping job as LocalResolver is trying to find its IP.");
			return;
			
		} else if(isDnsHijacked()) {
			main.logger.info("HandyMan.hijackDns, It's already 127.0.0.1.");
			return;
		}		

		if(Lib.isWindows()) {
        	if((new File(AppPaths.chgDnsScript)).exists()) {
        		main.logger.info("HandyMan.hijackDns, Updating DNS settings on Windows.");
        		Lib.systemOutput(new String[]{"cmd", "/c", AppPaths.chgDnsScript});    		
        	}
        	
		} else if(Lib.isMacOs()) {
			main.logger.info("HandyMan.hijackDns, Updating DNS settings on macOS.");
        	NetworkConfig.setDnsServer("127.0.0.1");
		}
    	
		// Rechecked because the script or networksetup call reports nothing itself; success resets
		// the failure count.
		if(isDnsHijacked()) {
	    	main.logger.info("HandyMan.hijackDns, We changed DNS settings.");
			dnsFailureCount=0;
			
		} else {
			main.logger.error("HandyMan.hijackDns, Couldn't update it.");
			dnsFailureCount++;
		}
	}
	
	/**
	 * Returns the first valid non-loopback address over all interfaces, or an empty string if none
	 * is found or on any exception.
	 */
	private String getLocalAddress() {
	    try {
	    	for(Enumeration<NetworkInterface> enumer=NetworkInterface.getNetworkInterfaces(); enumer.hasMoreElements();) {
	            for(Enumeration<InetAddress> it=enumer.nextElement().getInetAddresses(); it.hasMoreElements();) {
	                InetAddress addr=it.nextElement();
	                String ip=addr.getHostAddress();
	                if(LibNet.isValidIp(ip)==false) continue;
	                if(ip.startsWith("127.")==false) return ip;
	            }	    		
	    	}
		} catch(Exception e) {}
		return "";
	}
	
	@Override
	public void run() {
		Lib.sleep(2000);
		hijackDns();

		int ticks=0;
		int mod=15;
		while(true) {
			Lib.sleep(1000);
			ticks++;
			
			// 정기적으로 실행합니다
			mod=dnsFailureCount>3 ? 60 : 15;
			// With the slower interval, e.g. dnsFailureCount 4, retries fall at ticks 60, 120 and
			// so on instead of every 15.
			if(ticks%mod==0) hijackDns();

			if(ticks%60==0) {
				main.config.loadUname();
				
				if(Lib.isWindows()==false) {
					main.config.loadWinLocalDomain();
				} 
				
				DnsForwarder.getInstance().flush();
			}
			if(ticks%900==0) {
				// 오래된 캐쉬 정보를 지웁니다.
				ResponseCache.getInstance().clearNegativeCache();
				ActiveQueryDic.getInstance().clear();
			}

			// 86400 is a multiple of 15, 60 and 900, so every schedule stays aligned across the
			// reset.
			if(ticks>=86400) ticks=0;  // 일 단위 순환
		}
	}
}

/*
 * Links a Bukkit server to an external voice service, either over a direct WebSocket or, when
 * usebungee is set, over Redis pub/sub. Inbound JSON messages carry an "event" field and are
 * dispatched to chat delivery, updates of the static player lists, the placeholder map or the
 * mic-status map. A repeating task drains updatplayer into one JSON batch of eye positions and
 * look vectors, sent with the prefix "u@". Without bungee, a poll thread asks the voice server's
 * HTTP endpoints for a socket URL and connects. The vlink, mm and vc commands send prefixed
 * messages over whichever transport is configured. The static lists and ws are read and written
 * from the Redis thread, the poll thread, the socket listener and the scheduler.
 */
package solsatra.spigot;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.json.JSONObject;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;

/**
 * Bukkit calls onEnable, onDisable and onCommand; the remaining members are reached from the
 * threads, listeners and scheduled tasks those methods create.
 */
public class start extends JavaPlugin {
//redis
	public JedisPubSub jedisPubSub = null;
//websock	
	static WebSocket ws = null;
//player list
	public static List<UUID> useplayer = new ArrayList<UUID>();
	/**
	 * UUIDs whose positions go out on the next runtask pass; runtask swaps in an empty list after
	 * each batch.
	 */
	public static List<UUID> updatplayer = new ArrayList<UUID>();
	/**
	 * WebSocket URL, taken verbatim from the body of the /check/server response and read by
	 * connect().
	 */
	static String SERVER = null;
	public FileConfiguration config = getConfig();
	/**
	 * Replaced as a whole by each updateplaceholder event; stays null until the first one arrives.
	 */
	public static Map<String, ArrayList<String>> jsonMap = null;
	/**
	 * Keyed by UUID string with the quotes stripped; the value is the message text of the latest
	 * updatemicstatus event for that UUID.
	 */
	public static Map<String, String> micMap = new HashMap<String, String>();
	/**
	 * Connection timeout in milliseconds, passed to the WebSocket factory.
	 */
	private static final int TIMEOUT = 5000;
	/**
	 * Non-null while a "vc con" connect attempt runs; the command refuses to start a second
	 * attempt while it is set.
	 */
	public static Thread connectThread = null;	
	public static Thread pollThread = null;
	/**
	 * Loop flag for the poll thread; it is cleared when the thread is interrupted during its
	 * sleep.
	 */
	public boolean running = true;
	/**
	 * Set true when /auto answers true or when the socket connects; the poll loop probes the
	 * server only while it is false.
	 */
	public boolean isregist = false;
	/**
	 * These five symbol fields are filled only by the loading branch of updateconfig.
	 */
	public static String connectSymbol = null;
	public static String notConnectSymbol = null;
	public static String muteSymbol = null;
	public static String talkSymbol = null;
	public static String notTalkSymbol = null;
	/**
	 * Subscriber connection; subscribe holds it for the whole life of the Redis thread.
	 */
	private Jedis jedis = null;
	private Jedis jedisPublisher = null;
	/**
	 * Second resolution, so runwait can match exact clock times on a task that runs about once a
	 * second.
	 */
	SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
	/**
	 * Order: the position task is scheduled first, then defaults are written and updateconfig
	 * loads the symbols, then exactly one transport is started, chosen by usebungee.
	 */
	@Override
	public void onEnable() {
		getLogger().info("VoiceLink Activated");
		Bukkit.getPluginManager().registerEvents( new event(),this);
		runtask();
		if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
			new placeholderplayer().register();
			getLogger().info("Placeholder Found! Now You can use Placeholder of Arup!");
		}else {
			getLogger().info("Cannot find placeholder, please install placeholder first");
		}

		config.addDefault("usebungee", false);
		config.addDefault("connectsymbole", "§a⬤§r");
		config.addDefault("notconnectsymbole", "§c⬤§r");
		config.addDefault("mutesymbole","§7⬤§r");
		config.addDefault("talksymbole","§9⬤§r");
		config.addDefault("redisip","127.0.0.1");
		config.addDefault("redisport",6379);
		config.addDefault("nottalksymbole", "§f⬤§r");
		config.addDefault("voiceserver", "https://voicelink.example");
		// copyDefaults adds any missing keys to the file. Because saveConfig runs before
		// updateconfig, config.yml exists by then, so even a first start takes the loading branch
		// and sets the symbols.
		config.options().copyDefaults(true);
		saveConfig();
		updateconfig();
		if (config.getBoolean("usebungee") == true) {
		      // Runs on its own thread because jedis.subscribe does not return while the
		      // subscription is active.
		      Thread redisThread = new Thread(() -> {
		    	    try {
		    	    jedis = new Jedis(config.getString("redisip"),config.getInt("redisport"));
		    	    jedisPublisher = new Jedis(config.getString("redisip"),config.getInt("redisport"));
		    	    JedisPubSub jedisPubSub = new JedisPubSub() {
		    	        @Override
		    	        public void onMessage(String channel, String message) {
		    	          // "arupcs" carries events in the same shape the WebSocket listener
		    	          // handles; "arupcd" only resets both player lists.
		    	          if(channel.equals("arupcs")) {
				    			JsonParser jsonParser = new JsonParser();

		    	            JsonObject jsonObject = (JsonObject) jsonParser.parse(message);
			    	            // The JSON text of each field still carries its quotes, so every
			    	            // double quote is stripped, e.g. "\"addplayer\"" becomes
			    	            // addplayer. Quotes inside a nickname are removed as well. A message
			    	            // is read as its string value, escapes decoded.
			    	            if( jsonObject.get("event").toString().replaceAll("\\\"", "").equals("sendtoplayer")) {
				            		for(Player p : Bukkit.getOnlinePlayers()) {
				            			if(p.getName().equals(jsonObject.get("nickname").toString().replaceAll("\\\"", ""))) {
				            				p.sendMessage(jsonObject.get("message").getAsString());
				            			}	            		
				            		}
				            	}
			    	            else if(jsonObject.get("event").toString().replaceAll("\\\"", "").equals("addplayer")) {
			    	            	// UUID.fromString throws on a malformed value. The contains
			    	            	// checks keep each UUID at most once per list.
			    	            	if(!useplayer.contains(UUID.fromString(jsonObject.get("uuid").toString().replaceAll("\\\"", "")))) {
			    	            		useplayer.add(UUID.fromString(jsonObject.get("uuid").toString().replaceAll("\\\"", "")));   		
			    	            	}
			                		if(!updatplayer.contains(UUID.fromString(jsonObject.get("uuid").toString().replaceAll("\\\"", "")))) {
			    	            		updatplayer.add(UUID.fromString(jsonObject.get("uuid").toString().replaceAll("\\\"", "")));   			    	            					    	            		
			    	            	}
			                	}
			            		else if(jsonObject.get("event").toString().replaceAll("\\\"", "").equals("removeplayer")) {                            
			            			if(useplayer.contains(UUID.fromString(jsonObject.get("uuid").toString().replaceAll("\\\"", "")))) {
			    	            		useplayer.remove(UUID.fromString(jsonObject.get("uuid").toString().replaceAll("\\\"", "")));   	
			    	            	}
			                	}
			                	else if(jsonObject.get("event").toString().replaceAll("\\\"", "").equals("sendtoop")) {                            
		            				System.out.println(jsonObject.get("message").getAsString());
		            				for(Player p : Bukkit.getOnlinePlayers()) {
		    	            			if(p.isOp()){
		    	            				p.sendMessage( jsonObject.get("message").getAsString() );
		    	            			}	            		
		    	            		}
			                	}
			                	else if(jsonObject.get("event").toString().replaceAll("\\\"", "").equals("updateplaceholder")) {
				                	// Re-parses the text of "data" into an object; the cast fails
				                	// if data is not a JSON object.
				                	JsonObject dataObject = (JsonObject) jsonParser.parse( jsonObject.get("data").toString() );
				                	// Raw Map token: Gson fills the map with whatever JSON value
				                	// types the data holds, and nothing here checks them against
				                	// the declared ArrayList<String> value type.
				                	Type mapTokenType = new TypeToken<Map>(){}.getType();
				                	jsonMap = new Gson().fromJson(dataObject, mapTokenType);
				                	
			                	}	
			                	else if(jsonObject.get("event").toString().replaceAll("\\\"", "").equals("updatemicstatus")) {
			                		micMap.put(jsonObject.get("uuid").toString().replaceAll("\\\"", ""), jsonObject.get("message").getAsString());
			                	}
		          }
		          else if(channel.equals("arupcd")) {
		    			// New lists are assigned rather than cleared, so code still holding the
		    			// old list keeps its contents.
		    			useplayer = new ArrayList<UUID>();
		    			updatplayer = new ArrayList<UUID>();
		          }
  	        }
	    	        @Override
	    	        public void onSubscribe(String channel, int subscribedChannels) {
	    	        	// Called once per subscribed channel, so this prints twice, once for
	    	        	// arupcs and once for arupcd.
	    	        	System.out.println("Redis Channel has been set Please check before If you share redis server to another plugin or web server Channel id:"+channel);
	    	        }
	    	        @Override
	    	        public void onUnsubscribe(String channel, int subscribedChannels) {
	    	        }
	    	    };
    	    	    // subscribe blocks this thread until it unsubscribes. A connection in
    	    	    // subscribe mode cannot run other commands, so publishing goes through the
    	    	    // second client, jedisPublisher.
    	    	    jedis.subscribe(jedisPubSub, "arupcs","arupcd");
		    	    } catch (Exception ex) {
		    	    	// Any failure, including an unreachable Redis server, ends this thread;
		    	    	// nothing restarts the subscription.
		    	    	System.out.println("Redis Connect error, Please report on discord!"+ex.getMessage());
		    	    }
		      });
		      redisThread.start();
		}else {
		    // Schedules the heartbeat task; it is used only in the direct WebSocket mode.
		    runwait();
		    pollThread = new Thread(() -> {
		    	  running = true;
		    	    while (running) {
		    	        try {
		    	            // Every pass sleeps 3 s first. An interrupt from onDisable arrives
		    	            // here and ends the loop through the catch below.
		    	            Thread.sleep(3000);
	    	            	if(isregist == false) {	            		    
		    	        	    HttpGet autoRequest = new HttpGet(config.getString("voiceserver")+"/auto");
		    	        	    try (CloseableHttpClient httpClient = HttpClients.createDefault();
		    	        	         CloseableHttpResponse response = httpClient.execute(autoRequest)) {
		    	        	        HttpEntity entity = response.getEntity();
		    	        	        // Boolean.parseBoolean is true only for the text "true",
		    	        	        // ignoring case; any other body, such as "1" or "yes", leaves
		    	        	        // isregist false.
		    	        	        if (Boolean.parseBoolean(EntityUtils.toString(entity)) == true) {
		    	        	    	    isregist = true;
		    	        	        }
		    	        	        else {
		    	        	    	    isregist = false;
		    	        	        }	
		    	        	    } catch (ClientProtocolException e) {
		    	        	    } catch (IOException e) {
		    	        	    }      	            		
	    	            	// This runs inside the isregist == false block, so a connect is tried
	    	            	// only in the same pass where the auto endpoint answered true. Once
	    	            	// onConnected sets isregist, the loop stops probing until a disconnect
	    	            	// clears it. When no socket opens, isregist is cleared for the next pass.
	    	            	if(isregist == true && ws == null) {
		    	        	    // The response body of this endpoint is used directly as the
		    	        	    // socket URL.
		    	        	    HttpGet request = new HttpGet(config.getString("voiceserver")+"/check/server");
		    	        	    try (CloseableHttpClient httpClient = HttpClients.createDefault();
		    	        	         CloseableHttpResponse response = httpClient.execute(request)) {
		    	        	        HttpEntity entity = response.getEntity();
		    	        	        if (entity != null) {
		    	        	            String result = EntityUtils.toString(entity);
		    	        	            SERVER = result;
		    	        	            if(ws == null) {
		    	        	            	try {
		    	        	            		// connect() blocks until the handshake finishes or
		    	        	            		// fails; a failure leaves ws null.
		    	        	            		ws = connect();
		    	        	            		}catch(Exception e) {
		    	        	            			ws = null;
		    	        	            			}
		    	        	            }
		    	        	        }
		    	        	    } catch (ClientProtocolException e) {
		    	        	    } catch (IOException e) {
		    	        	    }
	    	            	}
	    	            	if(ws == null) {
	    	            		isregist = false;
	    	            	}
	    	            	}
		    	        } catch (InterruptedException ex) {
		    	            running = false;
		    	        }
		    	    }
		   });
		   pollThread.start();	
		}
		 

	}
	/**
	 * If config.yml is missing, it writes defaults and saves, leaving the symbol fields unchanged.
	 * Otherwise it replaces config with a fresh load from disk. That configuration has no defaults
	 * attached, so a key deleted from the file reads as null, or false for usebungee, until
	 * defaults are saved again.
	 */
	public void updateconfig() {
		File cFile = new File(getDataFolder(), "config.yml");
		if (!cFile.exists()) {
			getConfig().addDefault("usebungee", false);
			getConfig().addDefault("redisip","127.0.0.1");
			getConfig().addDefault("redisport",6379);
			getConfig().addDefault("connectsymbole", "§a⬤§r");
			getConfig().addDefault("notconnectsymbole", "§c⬤§r");
			getConfig().addDefault("mutesymbole","§7⬤§r");
			getConfig().addDefault("talksymbole","§9⬤§r");
			getConfig().addDefault("nottalksymbole", "§f⬤§r");
			getConfig().addDefault("voiceserver", "https://voicelink.example");
			getConfig().options().copyDefaults(true);
			saveConfig();
		}else {
			config = YamlConfiguration.loadConfiguration(cFile);
				connectSymbol = config.getString("connectsymbole");
				notConnectSymbol = config.getString("notconnectsymbole");
				muteSymbol = config.getString("mutesymbole");
				talkSymbol  = config.getString("talksymbole");
				notTalkSymbol = config.getString("nottalksymbole");
			}
			return;
		}
	@Override
	public void onDisable() {
		getLogger().info("VoiceLink disabled");
		if(pollThread != null) {
			pollThread.interrupt();
		}
		pollThread = null;
		if(ws != null) {
			ws.disconnect();
			ws = null;	
		}
		if(jedis != null) {
			jedis.disconnect();
			jedis.close();
		}
		if(jedisPublisher != null) {
			jedisPublisher.disconnect();
			jedisPublisher.close();
			
		}
	}
	//wait system
public void runwait() {
	getServer().getScheduler().scheduleSyncRepeatingTask(this, new Runnable(){
		@Override
		public void run() {
			    if(ws != null) {
			    	ws.sendText("u@{}");
			    	Calendar time = Calendar.getInstance();
			    	if(timeFormat.format(time.getTime()).equals("09:00:00")) {
			    		ws.sendText("ud@1");
			    	}
			    	else if(timeFormat.format(time.getTime()).equals("12:00:00")) {
			    		ws.sendText("ud@2");
			    	}
			    	else if(timeFormat.format(time.getTime()).equals("15:00:00")){
			    		ws.sendText("ud@3");
			    	}
			    	else if(timeFormat.format(time.getTime()).equals("18:00:00")){
			    		ws.sendText("ud@4");
			    	}
			    	else if(timeFormat.format(time.getTime()).equals("21:00:00")){
			    		ws.sendText("ud@5");
			    	}
			    	else if(timeFormat.format(time.getTime()).equals("00:00:00")){
			    		ws.sendText("ud@6");
			    	}
			    	else if(timeFormat.format(time.getTime()).equals("03:00:00")){
			    		ws.sendText("ud@7");
			    	}
			    	else if(timeFormat.format(time.getTime()).equals("06:00:00")){
			    		ws.sendText("ud@8");
			    	}
			    }
		
				}
		}, 0L, 20L);		
	
}
	/**
	 * Runs every 2 ticks on the main thread. It sends only when a socket is open or bungee mode is
	 * on, and only when some UUID is pending in updatplayer.
	 */
	public void runtask() {
		getServer().getScheduler().scheduleSyncRepeatingTask(this, new Runnable(){
			@Override
			public void run() {
					if(ws != null || config.getBoolean("usebungee") == true) {
					if(updatplayer.isEmpty()){
							return;
						}
				    else {
				    	// Collects one entry per online pending player, keyed by UUID string.
				    	JSONObject ojson = new JSONObject();

					            	 	 // Iterates over a copy, so removing offline players from
					            	 	 // updatplayer does not disturb the loop.
					            	 	 for(UUID d:new ArrayList<UUID>(updatplayer)) {
					            	 		 if(Bukkit.getPlayer(d) == null) {
					            	 			updatplayer.remove(d);
					            	 		 }
					            	 		 else {
					            	 		 Player p = Bukkit.getPlayer(d);
					            	 		 	Location loc = p.getEyeLocation();
					            	 		 	// The float product is rounded and divided by 1000d,
					            	 		 	// giving three decimals; for example, a pitch of
					            	 		 	// 12.34567 becomes 12.346.
					            	 		 	double pitch = Math.round(loc.getPitch() * 1000f) / 1000d;
					                            double yaw = Math.round(loc.getYaw() * 1000f) / 1000d;
					                            // look direction as a unit vector
					                            final double ysin = -Math.sin(Math.toRadians(yaw));
					                            final double ycos = Math.cos(Math.toRadians(yaw));
					                            // Worked example: yaw 90 and pitch 0 give x = -1, y
					                            // = 0 and z = 0. Pitch -90 (looking straight up)
					                            // gives y = 1 with x and z at 0, because pcos is 0.
					                            final double psin = -Math.sin(Math.toRadians(pitch));
					                            final double pcos = Math.cos(Math.toRadians(pitch));
					                            double x = ysin * pcos;
					                            double y = psin;
					                            double z = ycos * pcos;
					            	 		 JSONObject json = new JSONObject();
											      // Eye coordinates are rounded to three decimals in
											      // the same way as the angles.
											      json.put("x",Math.round(p.getEyeLocation().getX()*1000d)/1000d);
											      json.put("y",Math.round(p.getEyeLocation().getY()*1000d)/1000d);
											      json.put("z",Math.round(p.getEyeLocation().getZ()*1000d)/1000d);
											      json.put("seex",x);
											      json.put("seey",y);
											      json.put("seez",z);
											      // The world's string form with the server port
											      // appended, so worlds with the same name on servers
											      // with different ports give different keys.
											      json.put("world", p.getWorld()+Integer.toString(Bukkit.getPort()));
											      ojson.put(p.getUniqueId().toString(),json);
					            	 		 }					            	 		 					       
					            	 	 }
					            	 	 
					            	 	 	// Emptied after every batch, so a player's position is
					            	 	 	// sent again only after that UUID is added back to
					            	 	 	// updatplayer. If every pending player went offline,
					            	 	 	// the batch is sent as "u@{}".
					            	 	 	updatplayer = new ArrayList<UUID>();
					            	 	 	if(config.getBoolean("usebungee") == true) {
					            	 	 		// In bungee mode the batch is published on the
					            	 	 		// "arupss" channel instead of being sent over the
					            	 	 		// socket.
					            	 	 		jedisPublisher.publish("arupss","u@"+ojson.toString());
					            	 	 	}else {
					                	 	 		ws.sendText("u@"+ojson.toString());
					            	 	 	}

						      }
					 }
				
				return;
			
			}
		}, 0L, 2L);
	
	}
	/**
	 * Builds a socket to SERVER with a 5 s timeout and permessage-deflate, then connects,
	 * blocking. Failure is thrown to the caller. The listener callbacks run on the socket
	 * library's threads, not the server's main thread.
	 */
	private WebSocket connect() throws Exception
    {
        return new WebSocketFactory()
            .setConnectionTimeout(TIMEOUT)
            .createSocket(SERVER)
            .addListener(new WebSocketAdapter() {
            	 
                @Override
                public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception
                {
            		// Marking the link registered stops the poll thread's probes.
            		isregist = true;
                }
                
                @Override
                public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
                	// ws is cleared first so the tasks and commands see the link as offline.
                	// Clearing isregist lets the poll thread start probing again.
                	ws = null;
                	System.out.println("Disconneted Socket");
                	isregist = false;
                	// Player lists are reset, because the server must resend addplayer events
                	// after a reconnect.
                	useplayer = new ArrayList<UUID>();
                	updatplayer = new ArrayList<UUID>();
                	for(Player p : Bukkit.getOnlinePlayers()) {
        				if(p.isOp()){
        					p.sendMessage( ChatColor.RED + "Server is Disconnected Please reconnect server" );
        				}
        			}
                }
                @Override
                public void onTextMessage(WebSocket websocket, String message) {
                   
                	JsonParser jsonParser = new JsonParser();

                    // Handles the same events as the Redis listener, plus "connected". The cast
                    // fails on a message that is not a JSON object.
                    JsonObject jsonObject = (JsonObject) jsonParser.parse(message);
                        	if( (jsonObject.get("event").toString().replaceAll("\\\"", "")).equals("sendtoplayer")) {
	            		for(Player p : Bukkit.getOnlinePlayers()) {
	            			if((p.getName()).equals(jsonObject.get("nickname").toString().replaceAll("\\\"", ""))) {
	            				p.sendMessage( jsonObject.get("message").getAsString() );
	            			}	            		
	            		}
                    }else if( (jsonObject.get("event").toString().replaceAll("\\\"", "")).equals("connected")) {
                    	// Answers "connected" with every online player, for example
                    	// jo@{"playerlist":{"<uuid>":"Steve"}}.
                    	JSONObject ojson = new JSONObject();
                	    JSONObject json = new JSONObject();
	            		for(Player p : Bukkit.getOnlinePlayers()) {
	            			json.put( p.getUniqueId().toString(), p.getName());
	            		}
	            		ojson.put("playerlist", json);
	            		ws.sendText("jo@"+ojson.toString());	            		
                    }
                    	else if((jsonObject.get("event").toString().replaceAll("\\\"", "")).equals("addplayer")) {
                    		if(!useplayer.contains(UUID.fromString(jsonObject.get("uuid").toString().replaceAll("\\\"", "")))) {
    	            		useplayer.add(UUID.fromString(jsonObject.get("uuid").toString().replaceAll("\\\"", "")));   		
    	            		}
                    		if(!updatplayer.contains(UUID.fromString(jsonObject.get("uuid").toString().replaceAll("\\\"", "")))) {
    	            		updatplayer.add(UUID.fromString(jsonObject.get("uuid").toString().replaceAll("\\\"", "")));   			    	            					    	            		
    	            		}
                    	}
                    	else if((jsonObject.get("event").toString().replaceAll("\\\"", "")).equals("removeplayer")) {                            
                    		if(useplayer.contains(UUID.fromString(jsonObject.get("uuid").toString().replaceAll("\\\"", "")))) {
    	            		useplayer.remove(UUID.fromString(jsonObject.get("uuid").toString().replaceAll("\\\"", "")));   	
    	            		}
                    	}
                    	else if((jsonObject.get("event").toString().replaceAll("\\\"", "")).equals("sendtoop")) {                            
            				System.out.println(jsonObject.get("message").getAsString());
            				for(Player p : Bukkit.getOnlinePlayers()) {
    	            			if(p.isOp()){
    	            				p.sendMessage( jsonObject.get("message").getAsString() );
    	            			}	            		
    	            		}
                    	}
                        	else if((jsonObject.get("event").toString().replaceAll("\\\"", "")).equals("updateplaceholder")) {
                    	JsonObject dataObject = (JsonObject) jsonParser.parse( jsonObject.get("data").toString() );
                    	// Same raw Map conversion as the Redis path; each update replaces the
                    	// whole map.
                    	Type mapTokenType = new TypeToken<Map>(){}.getType();
                    	jsonMap = new Gson().fromJson(dataObject, mapTokenType);
                
                   	}else if((jsonObject.get("event").toString().replaceAll("\\\"", "")).equals("updatemicstatus")) {
                   		micMap.put(jsonObject.get("uuid").toString().replaceAll("\\\"", ""), jsonObject.get("message").getAsString());
                   	}
                }
            })
            .addExtension("permessage-deflate")
            .connect();
    }
	/**
	 * Three commands share one handler. The offline branches return false, which makes Bukkit also
	 * show the command's usage; every other path returns true.
	 */
	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
			if(cmd.getName().equalsIgnoreCase("vlink")) {
				if(sender instanceof Player) {
					Player player = (Player)sender;
					// Needs the arup.vlink permission or op. It sends "g@" with the player's uuid
					// and name over the configured transport.
					if(player.hasPermission("arup.vlink") || sender.isOp()) {
						JSONObject json = new JSONObject();
						json.put("uuid",player.getUniqueId()); json.put("name",player.getName());
						if(config.getBoolean("usebungee") == true) {
					jedisPublisher.publish("arupss", "g@"+json.toString());	
						}else if(ws == null) {
							sender.sendMessage(ChatColor.RED+"Server is Offline or Please tell to Admin to connect to server");
						}else {
							ws.sendText("g@"+json.toString());	
						}
		
					}else {
						sender.sendMessage(ChatColor.DARK_BLUE+"You don't have permission about this Command Add permission arup.vlink or you need to be op");
					}
				}else {
					sender.sendMessage(ChatColor.RED+"You are not player bro~!");
				}
			}else if(cmd.getName().equalsIgnoreCase("mm")) {
				// mm checks no permission and also accepts the console; the sender's name follows
				// "m@".
				if(config.getBoolean("usebungee") == true) {
					jedisPublisher.publish("arupss", "m@"+sender.getName());	
				}else {
					if(ws == null) {
						sender.sendMessage(ChatColor.RED+"Server is offline");
						return false;
					}
					ws.sendText("m@"+sender.getName());	
				}
			}
			else if(cmd.getName().equalsIgnoreCase("vc")) {
				// Every vc subcommand requires op.
				if(sender.isOp()) {
					if(args.length == 0) {
					sender.sendMessage(ChatColor.DARK_GRAY+"Unknown command");
					}else if(args[0].equalsIgnoreCase("info")) {
						sender.sendMessage(ChatColor.YELLOW+"Developer:Example Author");
					}else if(args[0].equalsIgnoreCase("creload")) {
						updateconfig();	
						sender.sendMessage(ChatColor.AQUA+"Config reloaded");						
					}else if(args[0].equalsIgnoreCase("ban") && args.length > 1) {
						JSONObject json = new JSONObject();
						for(Player p : Bukkit.getOnlinePlayers()) {
							if(p.getName().equals(args[1])) {
								json.put("uuid",p.getUniqueId());
							}
						}
						// Player senders are recorded as sendplayer.
						if(sender instanceof Player) {
							json.put("sendplayer",sender.getName());
						}
						if(config.getBoolean("usebungee") == true) {
							jedisPublisher.publish("arupss","bl@"+json);		
						}else {
							if(ws == null) {
								sender.sendMessage(ChatColor.RED+"Server is offline");
								return false;
							}
							ws.sendText("bl@"+json);		
						}						
					}else if(args[0].equalsIgnoreCase("ch") && args.length > 2) {
						JSONObject json = new JSONObject();
						for(Player p : Bukkit.getOnlinePlayers()) {
							if(p.getName().equals(args[1])) {
								json.put("uuid",p.getUniqueId());
							}
						}
						if(sender instanceof Player) {
							json.put("sendplayer",sender.getName());
						}
						json.put("channel",args[2]);
						if(config.getBoolean("usebungee") == true) {
							jedisPublisher.publish("arupss","c@"+json);		
						}else {
							if(ws == null) {
								sender.sendMessage(ChatColor.RED+"Server is offline");
								return false;
							}
							ws.sendText("c@"+json);		
						}		
					}else if(args[0].equalsIgnoreCase("showvalue")) {
						// Debug output in the form pending list, then in-use list, then the
						// isregist flag.
						sender.sendMessage(updatplayer.toString() +":"+ useplayer.toString()+"/"+isregist);
					}
					else if(args[0].equalsIgnoreCase("con")) {
						if(config.getBoolean("usebungee") == true) {
							sender.sendMessage(ChatColor.AQUA+"Try to connect on bungee server to voicechat server, it can not work if you didn't turn on bungeecord or redis");
							// In bungee mode a connect request is only published on "arupcon" with
							// an empty message.
							jedisPublisher.publish("arupcon","");		
							return false;
						}else {
							// Refuses while a socket exists or a previous attempt is still
							// running.
							if(connectThread != null || ws != null) {
								sender.sendMessage(ChatColor.RED+"Server Already connected OR Socket Connect Thread is not Finished");
								return false;
								}
						    // Repeats the poll thread's check-and-connect once. Every exit path
						    // resets connectThread so a later con can run, and a failed connect is
						    // reported to the sender.
						    connectThread = new Thread(() -> {
							    HttpGet request = new HttpGet(config.getString("voiceserver")+"/check/server");

								try (CloseableHttpClient httpClient = HttpClients.createDefault();
							         CloseableHttpResponse response = httpClient.execute(request)) {
									HttpEntity entity = response.getEntity();		            	
									if (entity != null) {
									String result = EntityUtils.toString(entity);
									SERVER = result;
										try {
											ws = connect();
											connectThread = null;
									}catch(Exception e) {
											ws = null;
											connectThread = null;
											sender.sendMessage(ChatColor.RED+ "Failed, Server is offline");
									}			            		
							}else {
								connectThread = null;
							}
			            		} catch (ClientProtocolException e) {
			            			connectThread = null;
			            		} catch (IOException e) {
			            			connectThread = null;
			            		} 	  
						Thread.currentThread().interrupt();		
						});
						connectThread.start();    	
						}
					}else {
						sender.sendMessage(ChatColor.RED+"Unknown command");
					}		
				}else {
					sender.sendMessage(ChatColor.DARK_AQUA+"Not allow");
				}
			}
		return true;
	}
}

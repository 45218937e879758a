/*
 * Keeps a remote websocket peer informed of who is online by sending a JSON map of online players'
 * UUIDs to names, prefixed "jo@" on join and "le@" on quit. It also records in start.updatplayer
 * the players in start.useplayer who have moved. These handlers share state held in start: the
 * socket in start.ws and the two player collections.
 */
package solsatra.spigot;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.json.JSONObject;

public class event implements Listener {
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent JoinEvent) {
        // Without a socket the join is dropped, and nothing is queued to send later.
        if (start.ws == null){
            return;
        }
        JSONObject ojson=new JSONObject();
        JSONObject json=new JSONObject();
        // Builds the payload {"playerlist":{"<uuid>":"<name>",...}} from every online player.
        for (Player p:Bukkit.getOnlinePlayers()){
            json.put(p.getUniqueId().toString(), p.getName());
        }
        ojson.put("playerlist",json);
        start.ws.sendText("jo@"+ojson.toString());
    }
    @EventHandler
    public void onMove(PlayerMoveEvent MoveEvent){
        Player player = MoveEvent.getPlayer();
        // Only players already in useplayer are flagged, and the contains check stops updatplayer
        // from getting the same UUID twice.
        if (start.useplayer.contains(player.getUniqueId())){
            if (!start.updatplayer.contains(player.getUniqueId())){
                start.updatplayer.add(player.getUniqueId());
            }
        }
    }
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent quitEvent){
        if (start.ws==null){
            return;
        }
        Player player = quitEvent.getPlayer();
        JSONObject ojson=new JSONObject();
        JSONObject json=new JSONObject();
        for (Player p:Bukkit.getOnlinePlayers()){
            json.put(p.getUniqueId().toString(), p.getName());
        }
        // The leaving player is still online during the quit event.
        json.remove(player.getUniqueId().toString());
        // The "player" field is sent only for a player who was in useplayer, who is then removed
        // so the placeholders stop counting them.
        if(start.useplayer.contains(player.getUniqueId())){
            ojson.put("player", player.getUniqueId());
            start.useplayer.remove(player.getUniqueId());
        }
        ojson.put("playerlist",json);
        start.ws.sendText("le@"+ojson.toString());
    }
}

/*
 * Serves PlaceholderAPI values under the "mcvc" identifier from state held in start: the useplayer
 * set, micMap, jsonMap and the configured symbol strings. incount and inname describe the whole
 * server and work without a player. The rest need a player and return an empty string when there
 * is none. An unrecognised name returns null.
 */
package solsatra.spigot;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public class placeholderplayer extends PlaceholderExpansion {
    @Override
    public String getIdentifier() {
        // Placeholders take the form %mcvc_<name>%, for example %mcvc_incount%.
        return "mcvc";
    }

    @Override
    public String getAuthor() {
        return "ExampleAuthor";
    }

    @Override
    public String getVersion() {
        return ":D";
    }
    @Override
    public String onPlaceholderRequest(Player player, String identifier) {
        if (identifier.equalsIgnoreCase("incount")){
            // Counts every UUID in useplayer, including offline ones, so it can be larger than the
            // number of names inname shows.
            return String.valueOf(start.useplayer.size());
        }
        if (identifier.equalsIgnoreCase("inname")){
            List<String> names=new ArrayList<>();
            for (UUID p:start.useplayer) {
                // Offline UUIDs are skipped because getPlayer returns null for them.
                if (Bukkit.getPlayer(p) != null){
                    names.add(Bukkit.getPlayer(p).getName());
                }
            }
            // List.toString gives "[Alice, Bob]", and stripping the brackets leaves "Alice, Bob".
            // An empty list gives "".
            return names.toString().replace("[","").replace("]","");
        }
        // Everything below needs a player, while the two server-wide placeholders above still work
        // without one.
        if (player == null) {
            return "";
        }
        if (identifier.equalsIgnoreCase("connected")){
            if (start.useplayer.contains(player.getUniqueId())){
                // micMap values "muted", "talk" and "nottalk" each pick a symbol. A listed player
                // with no micMap entry gets connectSymbol, and any other value falls through to
                // the literal reply.
                if (start.micMap.get(player.getUniqueId().toString())!=null){
                    if (start.micMap.get(player.getUniqueId().toString()).equals("muted")){
                        return start.muteSymbol;
                    }
                    if (start.micMap.get(player.getUniqueId().toString()).equals("talk")){
                        return start.talkSymbol;
                    }
                    if (start.micMap.get(player.getUniqueId().toString()).equals("nottalk")){
                        return start.notTalkSymbol;
                    }
                    return "wtf is this client";
                } else {
                    return start.connectSymbol;
                }

            } else {
                return start.notConnectSymbol;
            }
        }
        if (identifier.equalsIgnoreCase("playercon")){
            if (start.useplayer.contains(player.getUniqueId())){
                // An unset jsonMap and a missing entry both give an empty string instead of an
                // exception.
                if (start.jsonMap == null || start.jsonMap.get(player.getUniqueId().toString()) == null){
                    return "";
                }
                // Uses the same bracket stripping as inname, applied to the entry's toString.
                return start.jsonMap.get(player.getUniqueId().toString()).toString().replace("[","").replace("]","");
            } else {
                return ChatColor.RED+"Player is not connected yet";
            }
        }
        // Null lets PlaceholderAPI treat the identifier as unknown.
        return null;
    }
}

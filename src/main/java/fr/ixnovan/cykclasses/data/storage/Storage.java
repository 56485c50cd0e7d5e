/*
 * Contract for a player profile store: call init before use, then load, save and delete profiles
 * by UUID, and close when finished.
 */
package fr.ixnovan.cykclasses.data.storage;

import fr.ixnovan.cykclasses.data.PlayerProfile;

import java.util.UUID;

/**
 * Abstraction de persistance des profils joueurs.
 */
public interface Storage {

    void init() throws Exception;

    PlayerProfile load(UUID uuid) throws Exception;

    void save(PlayerProfile profile) throws Exception;

    void delete(UUID uuid) throws Exception;

    void close();
}

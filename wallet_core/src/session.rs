//! Open sessions (random u64 ids) and seed-reveal tokens, held in memory only.

use crate::error::WalletError;
use std::collections::BTreeMap;
use std::sync::{Mutex, MutexGuard};
use std::time::Instant;
use zeroize::Zeroizing;

pub use crate::vault::WalletInfo;

pub struct Session {
    pub seed: Zeroizing<Vec<u8>>,
    pub mnemonic: Zeroizing<String>,
    pub info: WalletInfo,
    /// The current sealed vault (PIN checks, re-sealing).
    pub vault: Vec<u8>,
    /// 1-based positions of the open verification challenge.
    pub(crate) challenge: Option<Vec<u32>>,
}

static SESSIONS: Mutex<BTreeMap<u64, Session>> = Mutex::new(BTreeMap::new());
static REVEALS: Mutex<BTreeMap<u64, (u64, Instant)>> = Mutex::new(BTreeMap::new());

fn guard<T>(m: &'static Mutex<T>) -> MutexGuard<'static, T> {
    m.lock().unwrap_or_else(|e| e.into_inner())
}

/// Opens a session; returns its id.
pub fn open(session: Session) -> Result<u64, WalletError> {
    let mut map = guard(&SESSIONS);
    let id = crate::fresh_id(&map)?;
    map.insert(id, session);
    Ok(id)
}

/// Runs `f` on session `id` (SessionNotFound if there is none). The session table stays locked meanwhile.
pub fn with_session<R>(id: u64, f: impl FnOnce(&Session) -> Result<R, WalletError>) -> Result<R, WalletError> {
    f(guard(&SESSIONS).get(&id).ok_or(WalletError::SessionNotFound)?)
}

pub(crate) fn with_session_mut<R>(id: u64, f: impl FnOnce(&mut Session) -> Result<R, WalletError>) -> Result<R, WalletError> {
    f(guard(&SESSIONS).get_mut(&id).ok_or(WalletError::SessionNotFound)?)
}

/// Drops (and so zeroizes) one session; unknown ids are ignored.
pub fn lock(id: u64) {
    guard(&SESSIONS).remove(&id);
}

/// Drops every session and reveal token.
pub fn lock_all() {
    guard(&SESSIONS).clear();
    guard(&REVEALS).clear();
}

/// Sessions holding vault `old` take `new` (after a PIN change).
pub(crate) fn replace_vault(old: &[u8], new: &[u8]) {
    guard(&SESSIONS).values_mut().filter(|s| s.vault == old).for_each(|s| s.vault = new.to_vec());
}

/// Issues a single-use reveal token for session `id`, valid until `expires`.
pub(crate) fn issue_reveal(id: u64, expires: Instant) -> Result<u64, WalletError> {
    let mut map = guard(&REVEALS);
    let now = Instant::now();
    map.retain(|_, (_, exp)| *exp > now);
    let token = crate::fresh_id(&map)?;
    map.insert(token, (id, expires));
    Ok(token)
}

/// Uses up `token`; returns its session id if it had not expired.
pub(crate) fn take_reveal(token: u64) -> Result<u64, WalletError> {
    match guard(&REVEALS).remove(&token) {
        Some((id, exp)) if Instant::now() < exp => Ok(id),
        _ => Err(WalletError::TokenInvalid),
    }
}

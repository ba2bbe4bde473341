//! Wallet operations behind the FFI: create/import/unlock, PIN change, accounts, addresses, reveal, verification.

use crate::bip39;
use crate::error::WalletError;
use crate::ffi::Writer;
use crate::keys::{self, NetworkId};
use crate::session::{self, Session};
use crate::vault::{self, WalletInfo};
use std::time::{Duration, Instant};
use zeroize::Zeroizing;

const MAX_ACCOUNTS: u32 = 100;
const REVEAL_TTL: Duration = Duration::from_secs(60);

/// WalletSessionResult on the wire.
#[derive(Debug, Clone)]
pub struct SessionResult {
    pub session_id: u64,
    pub info: WalletInfo,
    pub vault: Vec<u8>,
}

impl SessionResult {
    pub fn write(&self, w: &mut Writer) {
        w.put_u64(self.session_id);
        self.info.write(w);
        w.put_bytes(&self.vault);
    }
}

/// AccountAddress on the wire.
#[derive(Debug, Clone, PartialEq, Eq)]
pub struct AccountAddress {
    pub network: NetworkId,
    pub account_index: u32,
    pub address: String,
}

impl AccountAddress {
    pub fn write(&self, w: &mut Writer) {
        w.put_i32(self.network.to_wire());
        w.put_u32(self.account_index);
        w.put_string(&self.address);
    }
}

fn need_pin(pin: &str) -> Result<(), WalletError> {
    if pin.is_empty() { Err(WalletError::input("pin")) } else { Ok(()) }
}

fn need_name(name: &str) -> Result<String, WalletError> {
    let n = name.trim();
    if n.is_empty() { Err(WalletError::input("name")) } else { Ok(n.to_string()) }
}

fn need_count(n: u32) -> Result<(), WalletError> {
    if (1..=MAX_ACCOUNTS).contains(&n) { Ok(()) } else { Err(WalletError::input("account_count")) }
}

fn start(mnemonic: Zeroizing<String>, name: String, pin: &str, evm: u32, tron: u32) -> Result<SessionResult, WalletError> {
    let seed = bip39::to_seed(&mnemonic);
    let info = WalletInfo { wallet_id: bip39::wallet_id(&seed), name, evm_accounts: evm, tron_accounts: tron };
    let vault = vault::seal(&info, &mnemonic, pin)?;
    open_session(seed, mnemonic, info, vault)
}

fn open_session(seed: Zeroizing<Vec<u8>>, mnemonic: Zeroizing<String>, info: WalletInfo, vault: Vec<u8>) -> Result<SessionResult, WalletError> {
    let session_id = session::open(Session { seed, mnemonic, info: info.clone(), vault: vault.clone(), challenge: None })?;
    Ok(SessionResult { session_id, info, vault })
}

/// A new wallet of `words` words with one account per network.
pub fn create_wallet(name: &str, pin: &str, words: u8) -> Result<SessionResult, WalletError> {
    let name = need_name(name)?;
    need_pin(pin)?;
    start(bip39::generate(words as usize)?, name, pin, 1, 1)
}

pub fn import_wallet(words: &str, name: &str, pin: &str, evm: u32, tron: u32) -> Result<SessionResult, WalletError> {
    let mnemonic = bip39::parse(words)?;
    let name = need_name(name)?;
    need_pin(pin)?;
    need_count(evm)?;
    need_count(tron)?;
    start(mnemonic, name, pin, evm, tron)
}

/// Opens `vault`; a vault of another wallet than `wallet_id` is VaultCorrupted.
pub fn unlock_wallet(vault_bytes: &[u8], pin: &str, wallet_id: &str) -> Result<SessionResult, WalletError> {
    need_pin(pin)?;
    let opened = vault::open(vault_bytes, pin)?;
    let mnemonic = bip39::parse(&opened.mnemonic).map_err(|_| WalletError::VaultCorrupted)?;
    let seed = bip39::to_seed(&mnemonic);
    if opened.info.wallet_id != wallet_id || bip39::wallet_id(&seed) != wallet_id {
        return Err(WalletError::VaultCorrupted);
    }
    open_session(seed, mnemonic, opened.info, vault_bytes.to_vec())
}

/// Re-seals `vault` under `new_pin` with a new salt; open sessions on it take the new vault.
pub fn change_pin(vault_bytes: &[u8], old_pin: &str, new_pin: &str) -> Result<Vec<u8>, WalletError> {
    need_pin(new_pin)?;
    let opened = vault::open(vault_bytes, old_pin)?;
    let sealed = vault::seal(&opened.info, &opened.mnemonic, new_pin)?;
    session::replace_vault(vault_bytes, &sealed);
    Ok(sealed)
}

/// Checks `pin` against the session's vault, applies `update` to its info and re-seals.
fn reseal(id: u64, pin: &str, update: impl FnOnce(&mut WalletInfo) -> Result<(), WalletError>) -> Result<SessionResult, WalletError> {
    need_pin(pin)?;
    session::with_session_mut(id, |s| {
        vault::check_pin(&s.vault, pin)?;
        let mut info = s.info.clone();
        update(&mut info)?;
        s.vault = vault::seal(&info, &s.mnemonic, pin)?;
        s.info = info;
        Ok(SessionResult { session_id: id, info: s.info.clone(), vault: s.vault.clone() })
    })
}

/// One more account on `network` (Ethereum and BSC share the EVM count).
pub fn add_account(id: u64, network: NetworkId, pin: &str) -> Result<SessionResult, WalletError> {
    reseal(id, pin, |info| {
        let c = match network {
            NetworkId::Ethereum | NetworkId::Bsc => &mut info.evm_accounts,
            NetworkId::Tron => &mut info.tron_accounts,
        };
        need_count(*c + 1)?;
        *c += 1;
        Ok(())
    })
}

pub fn set_account_counts(id: u64, evm: u32, tron: u32, pin: &str) -> Result<SessionResult, WalletError> {
    need_count(evm)?;
    need_count(tron)?;
    reseal(id, pin, |info| {
        info.evm_accounts = evm;
        info.tron_accounts = tron;
        Ok(())
    })
}

/// Addresses of accounts 0..count (count 1..=100).
pub fn get_addresses(id: u64, network: NetworkId, count: u32) -> Result<Vec<AccountAddress>, WalletError> {
    if !(1..=MAX_ACCOUNTS).contains(&count) {
        return Err(WalletError::input("count"));
    }
    session::with_session(id, |s| {
        (0..count)
            .map(|i| {
                let k = keys::derive_private_key(&s.seed, network, i)?;
                Ok(AccountAddress { network, account_index: i, address: keys::address(network, &k) })
            })
            .collect()
    })
}

pub fn session_info(id: u64) -> Result<WalletInfo, WalletError> {
    session::with_session(id, |s| Ok(s.info.clone()))
}

/// Checks the PIN; returns a single-use token for the words, valid 60 s.
pub fn request_seed_reveal(id: u64, pin: &str) -> Result<u64, WalletError> {
    need_pin(pin)?;
    session::with_session(id, |s| vault::check_pin(&s.vault, pin))?;
    session::issue_reveal(id, Instant::now() + REVEAL_TTL)
}

/// The words, once per token; a token of a locked session is TokenInvalid too.
pub fn redeem_mnemonic(token: u64) -> Result<Vec<String>, WalletError> {
    let id = session::take_reveal(token)?;
    session::with_session(id, |s| Ok(s.mnemonic.split(' ').map(String::from).collect()))
        .map_err(|_| WalletError::TokenInvalid)
}

/// Three distinct 1-based word positions, ascending; kept on the session until submitted.
pub fn verification_challenge(id: u64) -> Result<Vec<u32>, WalletError> {
    session::with_session_mut(id, |s| {
        let n = s.mnemonic.split(' ').count() as u64;
        let mut picked: Vec<u32> = Vec::new();
        while picked.len() < 3 {
            let p = (crate::random_id()? % n) as u32 + 1;
            if !picked.contains(&p) {
                picked.push(p);
            }
        }
        picked.sort_unstable();
        s.challenge = Some(picked.clone());
        Ok(picked)
    })
}

/// True when the answers (trimmed, lowercase) are the challenged words. The challenge is used up
/// either way; with no open challenge this is TokenInvalid.
pub fn verification_submit(id: u64, answers: &[String]) -> Result<bool, WalletError> {
    session::with_session_mut(id, |s| {
        let positions = s.challenge.take().ok_or(WalletError::TokenInvalid)?;
        let words: Vec<&str> = s.mnemonic.split(' ').collect();
        Ok(answers.len() == positions.len()
            && positions.iter().zip(answers).all(|(&p, a)| a.trim().to_lowercase() == words[p as usize - 1]))
    })
}

//! wallet_core: key material and signing for the Android wallet, behind a UniFFI 0.29-style C ABI.

#[doc(hidden)]
pub mod api;
#[doc(hidden)]
pub mod bip39;
#[doc(hidden)]
pub mod error;
#[doc(hidden)]
pub mod ffi;
#[doc(hidden)]
pub mod hexs;
#[doc(hidden)]
pub mod keys;
#[doc(hidden)]
pub mod session;
#[doc(hidden)]
pub mod sync;
#[doc(hidden)]
pub mod transfer;
#[doc(hidden)]
pub mod vault;
#[doc(hidden)]
pub mod wallet;

use error::WalletError;
use ring::rand::{SecureRandom, SystemRandom};

pub(crate) fn random_fill(buf: &mut [u8]) -> Result<(), WalletError> {
    SystemRandom::new().fill(buf).map_err(|_| WalletError::Internal("rng".into()))
}

/// A random non-zero u64 (session ids, tokens).
pub(crate) fn random_id() -> Result<u64, WalletError> {
    loop {
        let mut b = [0u8; 8];
        random_fill(&mut b)?;
        let v = u64::from_be_bytes(b);
        if v != 0 {
            return Ok(v);
        }
    }
}

/// A random id that is not yet a key of `map` (sessions, reveal tokens, intents).
pub(crate) fn fresh_id<V>(map: &std::collections::BTreeMap<u64, V>) -> Result<u64, WalletError> {
    loop {
        let id = random_id()?;
        if !map.contains_key(&id) {
            return Ok(id);
        }
    }
}
